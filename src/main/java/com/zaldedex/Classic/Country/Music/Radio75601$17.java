/*
 * Runnable that closes dialog 3 and opens dialog 2 for an AudioItem with no looked-up details:
 * title and URL come from the item, and every other track field is blank.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75601$17 implements Runnable
{
	final AudioItem item;
	final Radio75601 radio;

	Radio75601$17(Radio75601 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    // shows the track info dialog with only the item's own details
    @Override
    public final void run()
    {
    	radio.removeDialog(3);
		Radio75601.access$5200(radio);
		// Unlike Radio75601$16, access$5400 runs here before the track fields are filled.
		Radio75601.access$5400(radio);
        
        radio.trackTitle = item.title;
    	radio.trackArtist = "";
    	radio.trackAlbum = "";
    	radio.trackDescription = "";
    	radio.trackComment = "";
    	radio.trackUrl = item.url;
		Radio75601.access$5000(radio);
		
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
