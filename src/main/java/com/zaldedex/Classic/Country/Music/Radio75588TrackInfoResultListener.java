/*
 * Hands stream info for one item to Radio75588.showTrackInfo. On error types -3 and -1 it stores
 * the error text in the owner's lastBadHtml, and it ignores every other type.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75588TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75588 owner;
	final AudioItem item;
	
	Radio75588TrackInfoResultListener(Radio75588 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		Radio75588.showTrackInfo(owner, item, result);
	}
	
	@Override
	public final void onError(String html, int errorType) {
		switch (errorType) {
		case -3:
			// fall-through
		case -1:
			// keep the HTML of the failed lookup
			owner.lastBadHtml = html;
			return;
		case -2:
			break;
		}
	}
}
