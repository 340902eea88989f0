/*
 * Receives the outcome of a StreamInfoTask for one Radio75585 and one AudioItem, both fixed at
 * construction. Results are shown through the radio, and some failures are recorded on it.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75585TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75585 radio;
    final AudioItem audioItem;

    Radio75585TrackInfoResultListener(Radio75585 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Passes the load result to the activity through its static showTrackInfo helper.
        Radio75585.showTrackInfo(this.radio, this.audioItem, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Codes -3 and -1 store the string in the radio's lastBadHtml. Code -2 and any other code
        // change nothing.
        switch (errorType) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
