/*
 * Shows the track-info dialog for an item with no fetched details: it removes dialog 3, clears the
 * pending item and task, keeps only the title and description, then shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75571ShowBlankTrackInfoRunnable implements Runnable {
    final Radio75571 radio;

    final AudioItem item;

    Radio75571ShowBlankTrackInfoRunnable(Radio75571 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio75571.clearPendingTrackInfoItem(radio);
        Radio75571.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Missing details become blank strings rather than null.
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75571.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
