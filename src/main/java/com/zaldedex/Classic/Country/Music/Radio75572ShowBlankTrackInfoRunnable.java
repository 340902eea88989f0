/*
 * Shows dialog 2 for an item without fetched details, keeping only its title and description and
 * blanking artist, album, year and shoutcast. It removes dialog 3 and clears the pending item and
 * task before filling the fields.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75572ShowBlankTrackInfoRunnable implements Runnable {

    final Radio75572 activity;
    final AudioItem audioItem;

    Radio75572ShowBlankTrackInfoRunnable(Radio75572 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio75572.clearPendingTrackInfoItem(activity);
        Radio75572.clearTrackInfoTask(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        Radio75572.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
