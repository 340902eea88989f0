package com.zaldedex.Classic.Country.Music;

final class Radio75620Closure17 implements Runnable {
	final Radio75620 outer;
	final AudioItem item;

	Radio75620Closure17(Radio75620 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);

        Radio75620.access$5200(this.outer);
        Radio75620.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, the artist, album, year and Shoutcast fields are blanked; only the
        // title and description come from the item.
        this.outer.trackInfoArtist =
        this.outer.trackInfoAlbum = this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Radio75620.access$5000(this.outer);

        // Unlike the callback path, access$5400 runs before the fields are filled here.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
	}
}
