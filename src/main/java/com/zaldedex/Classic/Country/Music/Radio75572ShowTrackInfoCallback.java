/*
 * Puts fetched TrackInfo into the activity's track fields and shows dialog 2. The title and
 * description come from the constructor's AudioItem. Artist, album and year come from the
 * TrackInfo, or are blanked when it is null.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75572ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio75572 activity;
    final AudioItem audioItem;

    Radio75572ShowTrackInfoCallback(Radio75572 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio75572.clearPendingTrackInfoItem(activity);
        activity.trackTitle = audioItem.title;
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        Radio75572.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The task is cleared after the fields and flag are set, whereas the blank runnable clears
        // it first.
        Radio75572.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
