package com.zaldedex.Classic.Country.Music;

/**
 * Passes a loaded result for an audio item back to the radio activity, and keeps the text of certain errors.
 */
final class Radio100590TrackInfoResultListener implements StreamInfoTask.ResultListener {
    Radio100590TrackInfoResultListener(Radio100590 radio, AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * The fields are final, so each listener serves exactly one radio and one item.
     */
    final Radio100590 radio;
    
    final AudioItem item;
    
    @Override
    public final void onResult(LoadResult loadResult) {
        // The load result is handed to the activity together with the item it was requested for.
        Radio100590.showTrackInfo(radio, item, loadResult);
    }
    
    /**
     * Both cases store the same value, and a later -3 or -1 error overwrites the earlier text.
     */
    @Override
    public final void onError(String description, int code) {
        switch (code) {
        // Codes -3 and -1 both keep the description as the last page HTML. Other codes are
        // ignored.
        case -3:
            radio.lastPageHtml = description;
            break;
        case -1:
            radio.lastPageHtml = description;
            break;
        }
    }
}
