/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then shows dialog
 * 2; title and description always come from the item, and a null result leaves artist, album and
 * year empty.
 */
package com.zaldedex.Classic.Country.Music;

/** Shows the track info dialog with the retrieved track info. */
final
class Radio75614$16 implements TrackInfoCallback {
	final private Radio75614 owner;
	final private AudioItem item;
	
	Radio75614$16(final Radio75614 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/* (non-Javadoc)
	 * @see com.zaldedex.Classic.Country.Music.TrackInfoCallback#onTrackInfo(com.zaldedex.Classic.Country.Music.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissAlertFragment();
		owner.trackInfoTitle = item.title;
		// A null info is treated as no retrieved data, not as an error, so the dialog still opens.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoAlertMessage();
		owner.showingTrackInfo = true;
		owner.setTrackInfoButtons();
		owner.showDialog(2);
	}
}
