/*
 * Opens dialog 2 on a Radio75604 for one AudioItem with only its title and description filled,
 * after removing dialog 3 and clearing the pending item and track-info task.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75604ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75604 outer;
	final AudioItem item;
	
	@Override
	final public void run() {
		outer.removeDialog(3);
		Radio75604.clearPendingTrackInfoItem(outer);
		Radio75604.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// Blanked so nothing from a previous track stays in these fields.
		outer.trackInfoArtist = "";										
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio75604.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);	
	}
	
	Radio75604ShowBlankTrackInfoRunnable(Radio75604 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
}
