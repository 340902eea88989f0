package com.zaldedex.Classic.Country.Music;

/**
 * Forwards stream-info results to the activity it was created with, together with the AudioItem it
 * was requested for.
 */
final class Radio75617TrackInfoResultListener implements StreamInfoTask.ResultListener
{

	final Radio75617 activity;

	final AudioItem item;

	Radio75617TrackInfoResultListener(final Radio75617 radio75617, final AudioItem audioitem)
	{
		activity = radio75617;
		item = audioitem;
	}

	@Override
	public final void onResult(final LoadResult loadresult)
	{
		Radio75617.showTrackInfo(activity, item, loadresult);
	}

	@Override
	public final void onError(final String text, final int i)
	{
		// The text is only kept for these two error codes.
		if (i == -3 || i == -1)
			activity.lastBadHtml = text;

	}
}
