/*
 * Forwards a stream lookup result for one AudioItem to Radio75612.showTrackInfo. On an error with
 * status -3 or -1 it saves the string into lastBadHtml; other statuses are ignored.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75612TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75612 radio;
	final AudioItem item;

	Radio75612TrackInfoResultListener(Radio75612 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Radio75612.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int status) {
		// Keep the HTML of a bad result
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}
}
