package com.zaldedex.Classic.Country.Music;

/**
 *  Passes the load result for the track given in the constructor back to the activity.
 */
final class Radio75573TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    final AudioItem track;
    final Radio75573 trackInfoDisplay;

    Radio75573TrackInfoResultListener(Radio75573 trackInfoDisplay, AudioItem track)
    {
        this.trackInfoDisplay = trackInfoDisplay; 
        this.track = track;
    }

    /**
     * The result is passed on as received; this listener does not inspect it.
     */
    @Override
    public final void onResult(LoadResult result)
    {
        Radio75573.showTrackInfo(trackInfoDisplay, track, result);
    }

    /**
     * Errors close no dialog and show no message; text for other codes is discarded.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the text
        if (code != -3 && code != -1)
        {
            return;
        }
        trackInfoDisplay.lastBadHtml = html;
    }     
}
