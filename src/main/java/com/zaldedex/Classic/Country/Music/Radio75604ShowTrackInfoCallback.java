/*
 * Callback that receives one AudioItem at construction and a TrackInfo at call time. It writes the
 * Radio75604's track-info fields and showingTrackInfo flag before opening dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75604ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75604 outer;
	final AudioItem item;
	
	@Override
	final public void onTrackInfo(TrackInfo info) {
		// Runs the same steps as Radio75604ShowBlankTrackInfoRunnable, but fills artist, album and year from the
		// lookup when one was found.
		outer.removeDialog(3);
		Radio75604.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		// A null info leaves all three fields empty, so the dialog opens with only the title and
		// description.
		if (info != null) {
			outer.trackInfoArtist = info.artist;										
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;											
		}
		else {
			outer.trackInfoArtist = "";										
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";												
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio75604.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The task is cleared after the flag is set and just before dialog 2 opens.
		Radio75604.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
	
	Radio75604ShowTrackInfoCallback(Radio75604 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
}
