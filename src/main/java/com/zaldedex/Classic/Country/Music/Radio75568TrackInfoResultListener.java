/*
 * StreamInfoTask listener bound to one item: a result is forwarded with the item to
 * Radio75568.showTrackInfo, and an error may record its text.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75568TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75568 radio;
    final AudioItem item;

    Radio75568TrackInfoResultListener(final Radio75568 host, final AudioItem audioItem) {
        radio = host;
        item = audioItem;
    }

    @Override
    public final void onResult(final LoadResult result) {
        Radio75568.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Codes -3 and -1 share one branch that stores the text in lastBadHtml; any other code
        // leaves the switch with no effect.
        switch (code) {
            case -3:
            case -1: {
                radio.lastBadHtml = html;
                break;
            }
       }
       return;
    }
}
