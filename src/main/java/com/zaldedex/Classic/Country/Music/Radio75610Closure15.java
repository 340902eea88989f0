package com.zaldedex.Classic.Country.Music;

/**
 * Forwards a stream info result for one item to the activity.
 */
final class Radio75610Closure15 implements StreamInfoTask.ResultListener {
    private final Radio75610 radio;
    private final AudioItem item;

    Radio75610Closure15(Radio75610 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        Radio75610.access$3100(this.radio, this.item, loadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
