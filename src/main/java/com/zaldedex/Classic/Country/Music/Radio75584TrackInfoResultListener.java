/*
 * Forwards a stream info lookup result for one item to the owner's static showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75584TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Radio75584 radio;

	Radio75584TrackInfoResultListener(Radio75584 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		Radio75584.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Codes -3 and -1 replace lastBadHtml; any other code leaves it as it was.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
