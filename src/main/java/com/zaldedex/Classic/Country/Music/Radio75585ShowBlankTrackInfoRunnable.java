/*
 * Shows dialog 2 for an item without any lookup data. Only the title and description come from the
 * item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75585ShowBlankTrackInfoRunnable implements Runnable {
    final Radio75585 radio;
    final AudioItem audioItem;

    Radio75585ShowBlankTrackInfoRunnable(Radio75585 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio75585.clearPendingTrackInfoItem(this.radio);
        // Here the task is cleared before the fields are set, which is earlier than in the
        // callback.
        Radio75585.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio75585.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        // Opened last, once every field and the scroll position are ready.
        this.radio.showDialog(2);
    }
}
