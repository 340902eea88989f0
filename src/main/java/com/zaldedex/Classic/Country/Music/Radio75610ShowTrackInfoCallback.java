/*
 * Receives the TrackInfo result for one AudioItem and writes it into Radio75610's track-info
 * fields. Title and description come from the item, and the shoutcast text is always empty. It
 * then closes dialog 3 and opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75610ShowTrackInfoCallback implements TrackInfoCallback {
    private final Radio75610 radio;
    private final AudioItem item;

    Radio75610ShowTrackInfoCallback(Radio75610 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio75610.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            // When trackInfo is null, one chained assignment empties album, artist and year, so an
            // earlier track's values cannot remain visible in the dialog.
            this.radio.trackInfoAlbum = this.radio.trackInfoArtist = this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio75610.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio75610.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
