/*
 * Track-info callback that swaps dialog 3 for dialog 2 on the outer radio. The title and
 * description come from the item, and the artist, album and year come from the received info.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio251665ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio251665 outer;
    final AudioItem item;

    Radio251665ShowTrackInfoCallback(Radio251665 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Radio251665.clearPendingTrackInfoItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with those three fields left blank.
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
        Radio251665.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        // The task reference is cleared only after every field is set, just before the dialog
        // opens.
        Radio251665.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
