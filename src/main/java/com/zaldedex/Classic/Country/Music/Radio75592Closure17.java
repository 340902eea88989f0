package com.zaldedex.Classic.Country.Music;

/**
 * Fallback that shows the track-info dialog using only the item's title and description.
 */
final class Radio75592Closure17 implements Runnable {
	Radio75592Closure17(Radio75592 outer, AudioItem audioItem) {
		super();
        this.outer = outer;
        this.audioItem = audioItem;
    }
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Radio75592.access$5200(outer);
        // Here access$5400 runs before the fields are set, unlike in Radio75592Closure16.
        Radio75592.access$5400(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Radio75592.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
final Radio75592 outer;
final AudioItem audioItem;
}
