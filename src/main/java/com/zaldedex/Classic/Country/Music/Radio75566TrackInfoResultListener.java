/*
 * Forwards a stream-info result for one item to Radio75566.showTrackInfo. On error, codes -1 and
 * -3 store the returned html as the activity's lastBadHtml, while -2 and every other code are
 * ignored.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75566TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75566 outer;
    final  AudioItem item;

    Radio75566TrackInfoResultListener(Radio75566 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio75566.showTrackInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
            case -2:
            default:
        }
    }
}
