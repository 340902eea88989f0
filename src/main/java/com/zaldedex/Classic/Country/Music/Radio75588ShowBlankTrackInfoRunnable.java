/*
 * Fills the owner's track-info fields for an item when no info is available, keeping the item's
 * title and description and setting the others to empty strings. It then removes dialog 3, clears
 * the pending item and task, resets the scroll and shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75588ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75588 owner;
	final AudioItem item;
	
	Radio75588ShowBlankTrackInfoRunnable(Radio75588 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio75588.clearPendingTrackInfoItem(owner);
		Radio75588.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		
		// use empty strings (instead of null) when no track info was found
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	
		Radio75588.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
