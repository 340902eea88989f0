/*
 * Adapts StreamInfoTask callbacks for one item to the owner. A result goes, with that item, to
 * Radio75594.showTrackInfo, and an error only records the returned page.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75594TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final AudioItem item;

    final Radio75594 owner;

    Radio75594TrackInfoResultListener(Radio75594 owner,
                        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult info) {
        Radio75594.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other code is ignored, so lastBadHtml keeps whatever it held before.
        switch(code) {
            // Keep the page returned with these error codes.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
