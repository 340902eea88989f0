/*
 * Receives StreamInfoTask callbacks for one AudioItem on a Radio75602. A result is passed to
 * Radio75602.showTrackInfo with the item, while an error only records its text.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75602TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the received text
        if (code != -3
        && code != -1) {
            return;
        }
        // Overwrites any earlier text, so only the latest matching error is kept.
        this.radio.lastBadHtml = html;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio75602.showTrackInfo(this.radio, this.item, result);
    }

    Radio75602TrackInfoResultListener(Radio75602 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    final Radio75602 radio;
    final AudioItem item;
}
