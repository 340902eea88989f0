package com.zaldedex.Classic.Country.Music;

final class Radio75596TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	Radio75596TrackInfoResultListener(
		final Radio75596 paramRadio75596,
		final AudioItem paramAudioItem) {
		outer = paramRadio75596;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(final LoadResult trackInfo) {
		// Passes the result and the item it was requested for back to the activity.
		Radio75596.showTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onError(String message, int errno) {
		// only error codes -1 and -3 keep the message
		switch (errno) {
		case -1:
		case -3:
			outer.lastBadHtml = message;
			break;
		}

	}

	final AudioItem item;
	final Radio75596 outer;
}
