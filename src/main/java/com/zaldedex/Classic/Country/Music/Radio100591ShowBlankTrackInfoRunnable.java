/*
 * Shows track info built from the audio item alone: title and description are copied, artist,
 * album, year and stream fields become empty strings, and dialog 3 gives way to dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio100591ShowBlankTrackInfoRunnable implements Runnable {

    final Radio100591 radio;
    final AudioItem item;

    Radio100591ShowBlankTrackInfoRunnable(Radio100591 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100591.clearPendingTrackInfoItem(radio);
        // Both the pending item and the task reference are cleared before the fields change.
        Radio100591.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio100591.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
