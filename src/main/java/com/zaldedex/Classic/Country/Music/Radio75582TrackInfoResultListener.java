/*
 * Handles both outcomes of a stream info lookup for one item. Results are forwarded to the owner,
 * and some error responses are recorded.
 */
package com.zaldedex.Classic.Country.Music;

/**
 * @see StreamInfoTask
 */
final class Radio75582TrackInfoResultListener implements StreamInfoTask.ResultListener {
    /**
     * Remembers the response text for error codes -3 and -1.
     */
    @Override
    public final void onError(String badHtml, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Every result is passed on unchanged, along with the item this listener was built for.
        Radio75582.showTrackInfo(radio, item, result);
    }

    final Radio75582 radio;
    final AudioItem item;

    Radio75582TrackInfoResultListener(Radio75582 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
