package com.zaldedex.Classic.Country.Music;

final class Radio75611Closure16 implements TrackInfoCallback {
	final Radio75611 activity;
	final AudioItem item;

	Radio75611Closure16(Radio75611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
		Radio75611.access$5200(activity);
		activity.trackTitle = item.title;

		// A null info blanks artist, album and genre so values from a previous track are not
		// shown.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
			
		activity.trackComment = "";

		activity.trackDescription = item.description;
		Radio75611.access$5000(activity);
		activity.showingTrackInfo = true;
		Radio75611.access$5400(activity);
        activity.showDialog(2);
	}
}
