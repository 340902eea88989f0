/*
 * Hands a StreamInfoTask result, with the item given at construction, to Radio75596.showTrackInfo.
 * An error never reaches that method and can only set lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75596TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	Radio75596TrackInfoResultListener(
		final Radio75596 outer,
		final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Radio75596.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String html, int errno) {
		// only error codes -1 and -3 keep the html
		switch (errno) {
		case -1:
		case -3:
			outer.lastBadHtml = html;
			break;
		}

	}

	final AudioItem item;
	final Radio75596 outer;
}
