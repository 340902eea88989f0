/*
 * Shows a track info dialog with only the title and description. Dialog 3 is removed, the pending
 * item, task and scroll are cleared through Radio75607's static helpers, the other fields become
 * empty, and dialog 2 opens.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75607ShowBlankTrackInfoRunnable
	implements Runnable
{
	final Radio75607 outer;
	final AudioItem item;
	
	Radio75607ShowBlankTrackInfoRunnable(Radio75607 radio, AudioItem item)
	{
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Radio75607.clearPendingTrackInfoItem(outer);

		Radio75607.clearTrackInfoTask(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = ""; 
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description; 
		
		Radio75607.resetTrackInfoScroll(outer);
		
		// Display track info on screen
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
