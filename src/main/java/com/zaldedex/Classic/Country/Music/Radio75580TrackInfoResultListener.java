/*
 * Routes the outcome of a stream info lookup for one item. A result goes to the owner's static
 * showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75580TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final Radio75580 radio;
	final AudioItem item;
	
	Radio75580TrackInfoResultListener(Radio75580 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		
		Radio75580.showTrackInfo(radio, item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Any other code, such as -2, drops the html and leaves lastBadHtml as it was.
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
