/*
 * Swaps dialog 3 for dialog 2 when a track has no lookup data. It clears the pending item and
 * task, then writes the owner's track fields, with only the title and description taken from the
 * item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75582ShowBlankTrackInfoRunnable implements Runnable {
    /**
     * Shows the track info dialog with only the item's title and description filled in.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio75582.clearPendingTrackInfoItem(radio);
        // Both clears happen before any field is written, and after dialog 3 is removed.
        Radio75582.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75582.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    /**
     * Owner whose fields are written and whose dialogs are swapped; it is fixed at construction.
     */
    final Radio75582 radio;
    final AudioItem item;

    Radio75582ShowBlankTrackInfoRunnable(Radio75582 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
