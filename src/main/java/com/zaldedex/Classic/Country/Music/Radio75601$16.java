/*
 * Receives the track lookup result for the AudioItem captured at construction and copies it into
 * the radio activity's track fields, then shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75601$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Radio75601 radio;

	Radio75601$16(Radio75601 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	// fills the track info fields and shows the track info dialog
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
		Radio75601.access$5200(radio);
		
		radio.trackTitle = item.title;
    	// A null result still opens the dialog, using the item's title and URL with empty artist,
    	// album and description.
    	if (trackInfo != null)
    	{
        	radio.trackArtist = trackInfo.artist;
        	radio.trackAlbum = trackInfo.album;
        	radio.trackDescription = trackInfo.description;
    	}
    	else
    	{
        	radio.trackArtist = "";
        	radio.trackAlbum = "";
        	radio.trackDescription = "";
    	}
    	radio.trackComment = "";
    	radio.trackUrl = item.url;
		Radio75601.access$5000(radio);

    	radio.trackInfoReady = true;
		Radio75601.access$5400(radio);
        radio.showDialog(2);
    }
}
