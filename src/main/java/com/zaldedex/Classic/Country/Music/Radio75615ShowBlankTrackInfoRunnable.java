/*
 * Fills Radio75615's track-info fields for one AudioItem with only its title and description,
 * empties artist, album, year and shoutcast, and replaces dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75615ShowBlankTrackInfoRunnable implements Runnable {
    final Radio75615 radio;
    final AudioItem item;
    Radio75615ShowBlankTrackInfoRunnable(Radio75615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio75615.clearPendingTrackInfoItem(radio);
        // Both the pending item and the task are cleared before any field is written.
        Radio75615.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75615.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
