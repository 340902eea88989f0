/*
 * Opens dialog 2 for an item that has no lookup data. Dialog 3 is removed, and the pending item
 * and task are cleared. The title and description are then copied from the item, with every other
 * field blanked.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75581ShowBlankTrackInfoRunnable implements Runnable {

    final Radio75581 activity;
    final AudioItem item;

    Radio75581ShowBlankTrackInfoRunnable(Radio75581 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio75581.clearPendingTrackInfoItem(activity);
        Radio75581.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio75581.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // This call is last, so dialog 2 opens only after all fields and the scroll reset are in
        // place.
        activity.showDialog(2);
    }
}
