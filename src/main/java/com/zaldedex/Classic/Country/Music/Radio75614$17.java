/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the artist,
 * album, year and shoutcast fields.
 */
package com.zaldedex.Classic.Country.Music;

/** Shows the track info dialog without retrieved track info. */ 
final
class Radio75614$17 implements Runnable {
	final private Radio75614 owner;
	final private AudioItem item;
	
	Radio75614$17(final Radio75614 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissAlertFragment();
		// Unlike the TrackInfo callback, this sets the buttons before the fields are filled and
		// the showing flag is set.
		owner.setTrackInfoButtons();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoAlertMessage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
