/*
 * Receives the TrackInfo lookup for one AudioItem and shows it on Radio75566. Dialog 3 is removed
 * and the pending item cleared. The title and description come from the item, while artist, album
 * and year come from the result, or are blank when the result is null. Stream details are always
 * blanked, and the task reference is cleared just before dialog 2 is shown.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75566ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio75566 outer;
    final AudioItem item;

    Radio75566ShowTrackInfoCallback(Radio75566 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Radio75566.clearPendingTrackInfoItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio75566.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Radio75566.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
