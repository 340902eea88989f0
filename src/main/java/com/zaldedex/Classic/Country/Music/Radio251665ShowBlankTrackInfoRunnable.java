/*
 * Runnable that, on the outer radio, removes dialog 3, clears the pending item and the task, sets
 * the track-info fields to the item's title and description with the other fields blank, resets
 * the scroll and shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio251665ShowBlankTrackInfoRunnable implements Runnable {
    final Radio251665 outer;
    final AudioItem item;

    Radio251665ShowBlankTrackInfoRunnable(Radio251665 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio251665.clearPendingTrackInfoItem(this.outer);
        Radio251665.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio251665.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
