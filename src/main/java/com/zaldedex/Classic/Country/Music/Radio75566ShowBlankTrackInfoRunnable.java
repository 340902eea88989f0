/*
 * Closes Radio75566's dialog 3 and clears its pending track-info item and task. It then fills the
 * track-info fields with only the item's title and description, blanking artist, album, year and
 * stream details. Finally it resets the info scroll, marks info as showing and shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75566ShowBlankTrackInfoRunnable implements Runnable {
    final Radio75566 outer;
    final  AudioItem item;

    Radio75566ShowBlankTrackInfoRunnable(Radio75566 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio75566.clearPendingTrackInfoItem(this.outer);
        Radio75566.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio75566.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
