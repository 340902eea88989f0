/*
 * Copies a lookup result for one item into the Radio75575 activity's track info fields, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item; the shoutcast
 * field is always blanked.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75575ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75575 outer;
	final AudioItem item;
	
	Radio75575ShowTrackInfoCallback(Radio75575 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
				
		outer.removeDialog(3);
		Radio75575.clearPendingTrackInfoItem(outer);
		
		outer.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio75575.resetTrackInfoScroll(outer);		
		outer.showingTrackInfo = true;
		Radio75575.clearTrackInfoTask(outer);
		outer.showDialog(2);
			
		}
	
	};
