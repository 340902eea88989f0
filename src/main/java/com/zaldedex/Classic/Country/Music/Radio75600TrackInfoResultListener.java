/*
 * Forwards each StreamInfoTask result for one AudioItem to Radio75600.showTrackInfo. On error it
 * stores the received text in lastBadHtml for codes -3 and -1 only.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75600TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75600 owner;
	final AudioItem item;

	Radio75600TrackInfoResultListener(Radio75600 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		Radio75600.showTrackInfo(owner, item, loadResult);
	}

	@Override
	public final void onError(String error, int code) {
		// only these error codes are remembered
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBadHtml = error;
	}
}
