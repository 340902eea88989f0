package com.zaldedex.Classic.Country.Music;

/**
 * Shows track info using only the item's own title and description, with every fetched field left
 * empty.
 */
final class Radio75607Closure17
	implements Runnable
{
	final Radio75607 outer;
	final AudioItem item;
	
	Radio75607Closure17(Radio75607 this0, AudioItem item)
	{
		outer = this0;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Radio75607.access$5200(outer);

		Radio75607.access$5400(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = ""; 
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description; 
		
		Radio75607.access$5000(outer);
		
		// Display track info on screen
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
