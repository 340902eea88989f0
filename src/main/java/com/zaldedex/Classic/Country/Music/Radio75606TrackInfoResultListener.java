/*
 * Hands a stream info result for its item to Radio75606.showTrackInfo. An error never opens a
 * dialog here and can only record the page in lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75606TrackInfoResultListener implements StreamInfoTask.ResultListener {
final Radio75606 radio;
final AudioItem item;

Radio75606TrackInfoResultListener(Radio75606 radio, AudioItem audioItem) {
    super();
    this.radio = radio;
    item = audioItem;
}

@Override
public final void onResult(LoadResult result) {
    Radio75606.showTrackInfo(radio, item, result);
}

@Override
public final void onError(String html, int code) {
    // only the -3 and -1 result codes keep the page
    if (code != -3 && code != -1) {
        return;
    }
    radio.lastBadHtml = html;
}
}
