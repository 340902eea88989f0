/*
 * Shows the tags read for an item: it drops dialog 3, clears the pending item and fills the outer
 * track-info fields from the item and the tags. It then resets the scroll, marks the info as
 * showing, clears the task and opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75620ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75620 outer;
	final AudioItem item;

	Radio75620ShowTrackInfoCallback(Radio75620 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);

        Radio75620.clearPendingTrackInfoItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year but still opens the dialog.
        if (trackInfo != null) {
        	this.outer.trackInfoArtist = trackInfo.artist;
        	this.outer.trackInfoAlbum = trackInfo.album;
        	this.outer.trackInfoYear = trackInfo.year;
        } else {
        	this.outer.trackInfoArtist = "";
        	this.outer.trackInfoAlbum = "";
        	this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Radio75620.resetTrackInfoScroll(this.outer);

        this.outer.showingTrackInfo = true;
        Radio75620.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
	}
}
