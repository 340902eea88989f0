/*
 * Passes a loaded stream info result with its audio item to Radio100591.showTrackInfo. On error it
 * keeps the text in lastBadHtml only for codes -3 and -1, which share one branch; other codes are
 * ignored.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio100591TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio100591 radio;
    final AudioItem item;

    Radio100591TrackInfoResultListener(Radio100591 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio100591.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int error_code) {
        switch(error_code) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
        }
    }
}
