package com.zaldedex.Classic.Country.Music;

/**
 * Handles the stream-info result for one audio item and hands successful results back to the
 * activity.
 */
final class Radio75602TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{

    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep the received text
        if (i != -3
        && i != -1) {
            return;
        }
        this.radio.lastBadHtml = s;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        Radio75602.showTrackInfo(this.radio, this.item, loadresult);
    }

    Radio75602TrackInfoResultListener(Radio75602 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    final Radio75602 radio;
    final AudioItem item;
}
