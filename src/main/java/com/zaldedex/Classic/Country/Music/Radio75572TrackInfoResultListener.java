/*
 * Routes a StreamInfoTask outcome for one AudioItem: results go to Radio75572.showTrackInfo, and
 * errors only store the page text in lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75572TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio75572 activity;
    final AudioItem audioItem;

    Radio75572TrackInfoResultListener(Radio75572 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    // No error, so display data.
    @Override
    public final void onResult(LoadResult loadresult)
    {
        Radio75572.showTrackInfo(activity, audioItem, loadresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code != -3 && code != -1)
        {
            // Other codes keep the previous lastBadHtml; for example, code -2 returns here with no
            // change.
            return;
        }
        // Keep the response text for error codes -3 and -1.
        activity.lastBadHtml = html;
    }
}
