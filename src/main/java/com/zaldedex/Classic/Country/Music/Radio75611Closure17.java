package com.zaldedex.Classic.Country.Music;

final class Radio75611Closure17 implements Runnable {
	final Radio75611 activity;
	final AudioItem item;

	Radio75611Closure17(Radio75611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void run() {
        // Same display steps as the track-info callback, but without any stream metadata, so those
        // fields are left empty.
        this.activity.removeDialog(3);

        Radio75611.access$5200(activity);
		Radio75611.access$5400(activity);

		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		Radio75611.access$5000(activity);

		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
