/*
 * Passes a stream info result on to Radio75607.showTrackInfo. Errors with code -1 or -3 keep the
 * returned page in lastBadHtml, and others are dropped.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75607TrackInfoResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio75607 outer;
	final AudioItem item;
	
	Radio75607TrackInfoResultListener(Radio75607 radio, AudioItem item)
	{
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
		Radio75607.showTrackInfo(outer, item, result);
	}
	
	@Override
	public final void onError(String html, int errId)
	{
		if (errId == -1 || errId == -3)
		{
			outer.lastBadHtml = html;
		}
	}
}
