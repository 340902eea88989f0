/*
 * Hands a StreamInfoTask's outcome for one AudioItem back to the Radio75586 it was built with,
 * forwarding a result to Radio75586.showTrackInfo and, on some errors, keeping the returned text
 * in radio.lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class AudioItemCallback implements StreamInfoTask.ResultListener {
	private final Radio75586 radio;
	private final AudioItem item;
	
	AudioItemCallback(final Radio75586 target,
			final AudioItem passedInItem) {
		this.radio = target;
		this.item = passedInItem;
	}

	@Override
	public void onResult(final LoadResult result) {
		Radio75586.showTrackInfo(radio, item, result);
	}

	// Only error codes -3 and -1 keep the returned text.
	@Override
	public void onError(final String badHtml, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				{
					radio.lastBadHtml = badHtml;
				}
		}
	}

}
