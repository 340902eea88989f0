/*
 * Hands a load result for its item to Radio75620.showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75620TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75620 outer;
	final AudioItem item;

	Radio75620TrackInfoResultListener(Radio75620 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void onResult(LoadResult result) {
		Radio75620.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String html, int errorNumber) {
		// Only error numbers -3 and -1 store the returned html in lastBadHtml; any other error is
		// ignored.
		if ((errorNumber != -3) &&
				(errorNumber != -1)) {
			return;
		}
		this.outer.lastBadHtml = html;
	}
}
