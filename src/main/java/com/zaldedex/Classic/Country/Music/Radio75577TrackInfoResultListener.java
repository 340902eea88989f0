package com.zaldedex.Classic.Country.Music;

/**
 * Receives the result of a stream info lookup for an audio item.
 * For error codes -3 and -1 the error text is kept on the activity.
 */
final class Radio75577TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio75577 radio;

    Radio75577TrackInfoResultListener(Radio75577 radio, AudioItem item)
    {
        super();
    	this.radio = radio;        
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The item this listener was built for goes back with the result, so the dialog shows the
        // matching title.
        Radio75577.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        // Codes -3 and -1 keep the HTML text on the activity. All other error codes are ignored.
        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            // Neither branch closes dialog 3 here.
            return;

        default:
            return;
        }
    }
}
