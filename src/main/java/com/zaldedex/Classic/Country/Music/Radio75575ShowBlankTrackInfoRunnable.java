/*
 * Shows dialog 2 for an item without fetched details. It removes dialog 3, clears the pending item
 * and track-info task, keeps the item's title and description, and blanks the other fields.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75575ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75575 outer;
	final AudioItem item;
	
	Radio75575ShowBlankTrackInfoRunnable(Radio75575 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
		
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		Radio75575.clearPendingTrackInfoItem(outer);
		Radio75575.clearTrackInfoTask(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio75575.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
						
		}
	
	};
