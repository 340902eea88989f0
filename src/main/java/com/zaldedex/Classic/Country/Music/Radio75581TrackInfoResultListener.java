/*
 * Passes a stream info lookup result to the owner's static showTrackInfo, together with the item
 * it was built for.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75581TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio75581 activity;
    final AudioItem item;

    Radio75581TrackInfoResultListener(Radio75581 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio75581.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 overwrite lastBadHtml; for any other code the previous value stays.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
