/*
 * Receives a TrackInfo lookup result for one item, copies it into the owner's track-info fields
 * and shows dialog 2 after removing dialog 3.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75594ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;

    final Radio75594 owner;

    Radio75594ShowTrackInfoCallback(Radio75594 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog ids used by the activity.
        owner.removeDialog(3);
        Radio75594.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // A null result is handled like a lookup that found nothing. The title and description
        // still come from the item, and the other three fields become empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio75594.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The task helper runs only after the fields and showingTrackInfo are set, which is the
        // reverse of the order in the blank-info runnable.
        Radio75594.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
