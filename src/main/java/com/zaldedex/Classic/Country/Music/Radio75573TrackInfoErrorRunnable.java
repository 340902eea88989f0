package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 *  Closes the fetching dialog and tells the user the track info could not be fetched.
 */
final class Radio75573TrackInfoErrorRunnable implements Runnable
{
    final Radio75573 trackInfoDisplay;

    Radio75573TrackInfoErrorRunnable(Radio75573 trackInfoDisplay)
    {
        this.trackInfoDisplay = trackInfoDisplay; 
    }

    @Override
    public final void run()
    {
        // Nothing else changes: track fields, showingTrackInfo, the pending item and the task keep
        // their values.
        trackInfoDisplay.removeDialog(3);
        Toast.makeText(trackInfoDisplay, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
