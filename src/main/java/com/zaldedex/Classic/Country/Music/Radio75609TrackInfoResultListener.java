/*
 * Hands a stream lookup result for one AudioItem to Radio75609.showTrackInfo. An error with status
 * -3 or -1 instead records the failed string in lastBadHtml; other statuses change nothing.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75609TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75609 owner;
	final AudioItem item;
	
	Radio75609TrackInfoResultListener(Radio75609 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Radio75609.showTrackInfo(owner, this.item, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
