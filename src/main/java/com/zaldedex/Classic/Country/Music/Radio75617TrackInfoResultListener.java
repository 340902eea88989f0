/*
 * Listener for one item's stream info lookup on a Radio75617 activity. A result goes to
 * Radio75617.showTrackInfo along with the item, and an error may record its text in lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75617TrackInfoResultListener implements StreamInfoTask.ResultListener
{

	final Radio75617 activity;

	final AudioItem item;

	Radio75617TrackInfoResultListener(final Radio75617 radio, final AudioItem audioItem)
	{
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(final LoadResult result)
	{
		Radio75617.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(final String html, final int code)
	{
		// The text is only kept for these two error codes.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;

	}
}
