/*
 * Receives a TrackInfo result for one AudioItem and writes it into Radio75615's track-info fields.
 * The title and description come from the item, and the shoutcast text is emptied. It then closes
 * dialog 3 and opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75615ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio75615 radio;
    final AudioItem item;
    Radio75615ShowTrackInfoCallback(Radio75615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio75615.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // Null info gives empty artist, album and year, so values from an earlier track are not
        // shown.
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
        Radio75615.resetTrackInfoScroll(radio);

        radio.showingTrackInfo = true;
        Radio75615.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
