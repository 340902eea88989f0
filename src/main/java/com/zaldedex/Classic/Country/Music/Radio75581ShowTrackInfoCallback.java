/*
 * Handles a track lookup answer for one item. It removes dialog 3, clears the pending item, and
 * copies the title and description from the item. Artist, album and year come from the answer, or
 * are empty when there is none.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75581ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio75581 activity;
    final AudioItem item;

    Radio75581ShowTrackInfoCallback(Radio75581 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio75581.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // A null trackInfo yields empty strings rather than nulls in the three fields.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio75581.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Unlike the blank runnable, this cleans up the task after the fields are filled, just
        // before the dialog opens.
        Radio75581.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
