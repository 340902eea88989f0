/*
 * Routes a stream lookup result for one AudioItem to Radio75611.showTrackInfo. An error whose code
 * is -3 or -1 stores the failing string in lastBadHtml; other codes do nothing.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75611TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75611 activity;
	final AudioItem item;

	Radio75611TrackInfoResultListener(Radio75611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onError(String streamUri, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1)){
			this.activity.lastBadHtml = streamUri;
		}
	}

    @Override
	public final void onResult(LoadResult loadResult) {
		Radio75611.showTrackInfo(this.activity, this.item, loadResult);
	}
}
