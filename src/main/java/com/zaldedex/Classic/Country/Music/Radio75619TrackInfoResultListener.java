/*
 * Passes a stream-info task's outcome to the radio: a result goes to Radio75619.showTrackInfo with
 * the item, while error codes -3 and -1 store the failing URL in lastBadHtml and any other code is
 * ignored.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75619TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Radio75619 radio;

	Radio75619TrackInfoResultListener(final Radio75619 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Radio75619.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {

		case -3:
		case -1:
		{
			// Keep the text for these error codes
			radio.lastBadHtml = url;
			break;
		}
		}
	}

}
