package com.zaldedex.Classic.Country.Music;

// shows the track info dialog with only the item's own title and description
final class Radio75595Closure17 implements Runnable {

	@Override
	public final void run() {
		// Unlike Closure16, this runs access$5400 before the fields are filled, and the artist,
		// album and year fields are always left empty.
		owner.removeDialog(3);
		Radio75595.access$5200(owner);
		Radio75595.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio75595.access$5000(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	Radio75595Closure17(Radio75595 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	final Radio75595 owner;
	final AudioItem item;
}
