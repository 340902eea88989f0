/*
 * Connects a StreamInfoTask to the Radio75593 activity: results go to Radio75593.showTrackInfo
 * with the stored item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75593TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75593 radio;
	final AudioItem item;
	Radio75593TrackInfoResultListener(Radio75593 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		Radio75593.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Only codes -3 and -1 store the text in lastBadHtml.
		switch(resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
