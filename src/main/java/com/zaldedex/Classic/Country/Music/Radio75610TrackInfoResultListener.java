/*
 * Passes a stream lookup result for one AudioItem to Radio75610.showTrackInfo. On an error it
 * keeps the failing string in lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75610TrackInfoResultListener implements StreamInfoTask.ResultListener {
    private final Radio75610 radio;
    private final AudioItem item;

    Radio75610TrackInfoResultListener(Radio75610 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        Radio75610.showTrackInfo(this.radio, this.item, loadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int status) {
        // Only status -3 or -1 is stored; any other status leaves lastBadHtml as it was.
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
