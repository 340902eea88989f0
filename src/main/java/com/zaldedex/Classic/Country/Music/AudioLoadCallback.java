/*
 * Hands the result of a stream info lookup for one audio item to the radio screen's track info
 * display.
 */
package com.zaldedex.Classic.Country.Music;

final class AudioLoadCallback implements StreamInfoTask.ResultListener {

	final Radio75599 radio;
	final AudioItem item;

	AudioLoadCallback(final Radio75599 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {

		Radio75599.showTrackInfo(radio, item, loadResult);
	}

	@Override
	public final void onError(final String html, final int resultCode) {

		// Only codes -3 and -1 keep the HTML; any other code is ignored.
		switch (resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
