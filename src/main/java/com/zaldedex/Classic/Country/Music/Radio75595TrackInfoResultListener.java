/*
 * Forwards a StreamInfoTask result, together with the item given at construction, to
 * Radio75595.showTrackInfo. On error it stores the page in lastBadHtml only for status -3 or -1
 * and drops any other status.
 */
package com.zaldedex.Classic.Country.Music;

// forwards stream info results to the activity
final class Radio75595TrackInfoResultListener implements StreamInfoTask.ResultListener {

	Radio75595TrackInfoResultListener(Radio75595 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Radio75595.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1)
			owner.lastBadHtml = html;
	}

	final Radio75595 owner;
	final AudioItem item;
}
