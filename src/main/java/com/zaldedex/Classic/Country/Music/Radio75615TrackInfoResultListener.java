/*
 * Passes a stream lookup result for one AudioItem to Radio75615.showTrackInfo. On an error it may
 * record the failing string in lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75615TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75615 radio;
    final AudioItem item;
    Radio75615TrackInfoResultListener(Radio75615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio75615.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Case order does not matter here: -3 and -1 both store html, and every other code falls
        // to default without changing anything.
        switch (error) {
            default:
                break;
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
