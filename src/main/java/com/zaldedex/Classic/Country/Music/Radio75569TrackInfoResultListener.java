/*
 * StreamInfoTask listener for one item: a result goes with the item to Radio75569.showTrackInfo,
 * and an error may store its text.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75569TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final Radio75569 radio;
	final AudioItem item;
	
	Radio75569TrackInfoResultListener(Radio75569 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
		Radio75569.showTrackInfo(radio, item, result);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		// -3 and -1 store the text and then fall through to the shared return; -2, 0 and any other
		// code return at once.
		case -3:
		case -1:
			radio.lastBadHtml = html;
		case -2:
		case 0:
		default:
			return;
		}
	}
}
