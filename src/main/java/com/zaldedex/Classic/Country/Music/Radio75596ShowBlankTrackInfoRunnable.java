/*
 * Runnable that shows dialog 2 for one item with only its title and description. It first removes
 * dialog 3 and calls the outer activity's pending-item, task and scroll helpers.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75596ShowBlankTrackInfoRunnable implements Runnable {

	Radio75596ShowBlankTrackInfoRunnable(
		final Radio75596 outer,
		final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio75596.clearPendingTrackInfoItem(outer);
		Radio75596.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// These four fields are emptied on every run, whatever an earlier item left.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio75596.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Radio75596 outer;
}
