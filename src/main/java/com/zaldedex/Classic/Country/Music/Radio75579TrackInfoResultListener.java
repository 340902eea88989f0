package com.zaldedex.Classic.Country.Music;

/**
 * Result listener for the stream information lookup of a track.
 */
final class Radio75579TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio75579 owner;
    /**
     * Fixed at construction, so the result is shown for the item the lookup was started for.
     */
    final AudioItem item;

    Radio75579TrackInfoResultListener(Radio75579 aOwner, AudioItem aItem) {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The owner handles the result together with the item it was looked up for.
        Radio75579.showTrackInfo(owner, item, result);
    }

    /**
     * onError neither closes dialog 3 nor notifies the user; at most it records the HTML.
     */
    @Override
    public final void onError(String html, int statusCode) {
        // Keep the HTML only for status codes -3 and -1.
        if (statusCode == -3 ||
                statusCode == -1) {
            // Any other status code leaves the HTML stored earlier unchanged.
            owner.lastBadHtml = html;
        }
    }

}
