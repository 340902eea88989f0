/*
 * Shows the details of an item that has no tags: it drops dialog 3, clears the pending item and
 * the task, and sets the title and description from the item. The tag fields are left blank, then
 * it marks the info as showing and opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75620ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75620 outer;
	final AudioItem item;

	Radio75620ShowBlankTrackInfoRunnable(Radio75620 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);

        Radio75620.clearPendingTrackInfoItem(this.outer);
        Radio75620.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // One chained assignment blanks artist, album and year together.
        this.outer.trackInfoArtist =
        this.outer.trackInfoAlbum = this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Radio75620.resetTrackInfoScroll(this.outer);

        // Unlike the callback path, clearTrackInfoTask runs before the fields are filled here.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
	}
}
