/*
 * Removes dialog 3, clears the pending item and track-info task, then fills the display's fields
 * and shows dialog 2. Artist, album, year and shoutcast become empty strings instead of null.
 */
package com.zaldedex.Classic.Country.Music;

/**
 *  Shows the track info dialog with only the current track's title and description.
 */
final class Radio75573ShowBlankTrackInfoRunnable implements Runnable
{
    final AudioItem track;
    final Radio75573 trackInfoDisplay;

    Radio75573ShowBlankTrackInfoRunnable(Radio75573 trackInfoDisplay, AudioItem track)
    {
        this.trackInfoDisplay = trackInfoDisplay; 
        this.track = track;
    }

    @Override
    public final void run()
    {
    	trackInfoDisplay.removeDialog(3);
    	Radio75573.clearPendingTrackInfoItem(trackInfoDisplay);
    	// The task is cleared before the fields are written, whereas the fetch callback clears it
    	// after setting showingTrackInfo.
    	Radio75573.clearTrackInfoTask(trackInfoDisplay);
        trackInfoDisplay.trackInfoTitle = track.title;
        trackInfoDisplay.trackInfoArtist = ""; 
        trackInfoDisplay.trackInfoAlbum = ""; 
        trackInfoDisplay.trackInfoYear = ""; 
        trackInfoDisplay.trackInfoShoutcast = ""; 
        trackInfoDisplay.trackInfoDescription = track.description;
        Radio75573.resetTrackInfoScroll(trackInfoDisplay);
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		trackInfoDisplay.showingTrackInfo = true;
    	trackInfoDisplay.showDialog(2);	
    }  
}
