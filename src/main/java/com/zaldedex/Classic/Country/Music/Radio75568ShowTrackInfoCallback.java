/*
 * Takes the TrackInfo found for one item and puts it on its Radio75568: dialog 3 goes away, the
 * trackInfo fields are filled, and dialog 2 is shown.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75568ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio75568 radio;
    final AudioItem item;

    Radio75568ShowTrackInfoCallback(final Radio75568 host, final AudioItem audioItem) {
        radio = host;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        Radio75568.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings, and dialog 2 is still
        // shown. Title and description always come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75568.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The task reference is dropped only once all fields are set.
        Radio75568.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
