/*
 * Listens to a StreamInfoTask. A result goes, with the constructor's item, to
 * Radio75571.showTrackInfo, while an error only records the returned page text for some codes.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75571TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75571 radio;

    final AudioItem item;

    Radio75571TrackInfoResultListener(Radio75571 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio75571.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(final String html, int resultCode) {
        // only these result codes keep the returned page
        switch (resultCode) {
            // Any other code, such as -2, leaves lastBadHtml as it was.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
