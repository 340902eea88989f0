/*
 * Passes StreamInfoTask results for one AudioItem to Radio75603.showTrackInfo. On error it stores
 * the text in lastBadHtml only for codes -3 and -1 and ignores all others.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75603TrackInfoResultListener
	implements StreamInfoTask.ResultListener
{

	Radio75603TrackInfoResultListener(Radio75603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Radio75603.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int resultCode)
	{
		if (resultCode != -3 && resultCode != -1)
		{
			return;
		}
		radio.lastBadHtml = html;
	}

	private final Radio75603 radio;
	private final AudioItem item;
}
