/*
 * Receives the outcome of a track-info fetch for the constructor's track and shows it. It removes
 * dialog 3, clears the pending item, fills the display's fields, sets showingTrackInfo, clears the
 * task and shows dialog 2, in that order.
 */
package com.zaldedex.Classic.Country.Music;

/**
 *  Shows the fetched TrackInfo in a dialog.
 */
final class Radio75573ShowTrackInfoCallback implements TrackInfoCallback
{
    final AudioItem track;
    final Radio75573 trackInfoDisplay;

    Radio75573ShowTrackInfoCallback(Radio75573 trackInfoDisplay, AudioItem track)
    {
        this.trackInfoDisplay = trackInfoDisplay; 
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        trackInfoDisplay.removeDialog(3);
        Radio75573.clearPendingTrackInfoItem(trackInfoDisplay);
        trackInfoDisplay.trackInfoTitle = track.title;
        // A null TrackInfo does not stop the dialog; artist, album and year are blanked instead.
        if (trackInfo != null)
        {
            trackInfoDisplay.trackInfoArtist = trackInfo.artist;
            trackInfoDisplay.trackInfoAlbum  = trackInfo.album;
            trackInfoDisplay.trackInfoYear   = trackInfo.year;
        }
        else
        {
            trackInfoDisplay.trackInfoArtist = "";
            trackInfoDisplay.trackInfoAlbum  = "";
            trackInfoDisplay.trackInfoYear   = "";
        }
        // Shoutcast and description never come from TrackInfo, and the description is the track's
        // own.
        trackInfoDisplay.trackInfoShoutcast = "";
        trackInfoDisplay.trackInfoDescription = track.description;
        Radio75573.resetTrackInfoScroll(trackInfoDisplay);
        trackInfoDisplay.showingTrackInfo = true;
        Radio75573.clearTrackInfoTask(trackInfoDisplay);
        trackInfoDisplay.showDialog(2);
    }  
}
