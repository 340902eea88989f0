/*
 * Takes a track lookup answer and shows it in dialog 2, removing dialog 3 first. The title and
 * description are copied from the item on every path.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75582ShowTrackInfoCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        Radio75582.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // If there is no answer, artist, album and year are set to empty strings, so none of them
        // is left holding the previous track's values.
        if(result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75582.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The task is cleared only after showingTrackInfo is set and just before dialog 2 is
        // shown.
        Radio75582.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }

    final Radio75582 radio;
    final AudioItem item;

    Radio75582ShowTrackInfoCallback(Radio75582 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
