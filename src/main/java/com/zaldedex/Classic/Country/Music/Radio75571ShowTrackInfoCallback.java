/*
 * Receives fetched track details and shows them in dialog 2. The title and description always come
 * from the item, while artist, album and year come from the TrackInfo when it is present. It
 * removes dialog 3 first and clears the track-info task only after showingTrackInfo is set.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75571ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio75571 radio;

    final AudioItem item;

    Radio75571ShowTrackInfoCallback(Radio75571 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio75571.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the details left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75571.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio75571.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
