/*
 * Connects a StreamInfoTask to the Radio75589 activity: a result is passed on, with the item this
 * listener was built for, to Radio75589.showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75589TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75589 radio;
    final AudioItem item;
    
    Radio75589TrackInfoResultListener(Radio75589 activity, AudioItem track) {
        radio = activity; item = track;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio75589.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 record the address in lastBadHtml; every other code is ignored.
        switch (responseCode) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }
}
