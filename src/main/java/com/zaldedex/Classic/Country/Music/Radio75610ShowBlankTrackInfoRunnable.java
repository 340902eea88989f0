/*
 * Fills Radio75610's track-info fields for one AudioItem with only its title and description,
 * blanks the rest, marks the info as showing, and replaces dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75610ShowBlankTrackInfoRunnable implements Runnable {
    private final Radio75610 radio;
    private final AudioItem item;

    Radio75610ShowBlankTrackInfoRunnable(Radio75610 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio75610.clearPendingTrackInfoItem(this.radio);
        Radio75610.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // The chained assignment evaluates right to left: year gets the empty string first, then
        // artist, then album, so all three end up holding the same empty string.
        this.radio.trackInfoAlbum = this.radio.trackInfoArtist = this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio75610.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
