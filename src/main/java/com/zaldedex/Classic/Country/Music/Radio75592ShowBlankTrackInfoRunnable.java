/*
 * Runnable that replaces dialog 3 with dialog 2 on the Radio75592 activity using only the item's
 * own title and description. It clears the activity's pending item and task reference, blanks
 * artist, album, year and stream status, resets the stored scroll offset and sets
 * showingTrackInfo, in that order, before showDialog(2).
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75592ShowBlankTrackInfoRunnable implements Runnable {
	Radio75592ShowBlankTrackInfoRunnable(Radio75592 outer, AudioItem audioItem) {
		super();
        this.outer = outer;
        this.audioItem = audioItem;
    }
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Radio75592.clearPendingTrackInfoItem(outer);
        // Here clearTrackInfoTask runs before the fields are set, unlike in Radio75592ShowTrackInfoCallback.
        Radio75592.clearTrackInfoTask(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // Stream status is emptied as well, so the dialog shows no status section from a previous
        // stream.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Radio75592.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
final Radio75592 outer;
final AudioItem audioItem;
}
