/*
 * Fills the activity's track info fields from a TrackInfo result and replaces dialog 3 with dialog
 * 2. Artist, album and year fall back to empty strings when the result is null, title and
 * description come from the item, and the task is cleared only after the fields are set.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75607ShowTrackInfoCallback
	implements TrackInfoCallback
{
	final Radio75607 outer;
	final AudioItem item;
	
	Radio75607ShowTrackInfoCallback(Radio75607 radio, AudioItem item)
	{
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		
		Radio75607.clearPendingTrackInfoItem(outer);
				
		outer.trackInfoTitle = item.title;
		
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Radio75607.resetTrackInfoScroll(outer);
		
		// Display track info on screen
		outer.showingTrackInfo = true;
		
		Radio75607.clearTrackInfoTask(outer);
		
		outer.showDialog(2);
	}
}
