/*
 * Listener for a stream info task. A result goes straight to the outer radio's static
 * showTrackInfo together with the stored item. An error only records the returned html, and only
 * for codes -3 and -1.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio251665TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio251665 outer;
    final AudioItem item;

    Radio251665TrackInfoResultListener(Radio251665 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio251665.showTrackInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1: {
                this.outer.lastHtml = html;
                break;
            }
            default: {
                break;
            }
        }
    }
}
