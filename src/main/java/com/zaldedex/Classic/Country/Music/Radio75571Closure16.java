package com.zaldedex.Classic.Country.Music;

/**
 * Shows the track info dialog for an item, filling it from the lookup result when there is one.
 */
final class Radio75571Closure16 implements TrackInfoCallback {
    final Radio75571 radio;

    final AudioItem item;

    Radio75571Closure16(Radio75571 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio75571.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // With no lookup result the artist, album and year fields are blanked, so values from
            // an earlier track are not shown.
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75571.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio75571.access$5400(radio);
        radio.showDialog(2);
    }
}
