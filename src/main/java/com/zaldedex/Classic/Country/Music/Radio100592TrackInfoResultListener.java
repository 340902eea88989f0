/*
 * Forwards a loaded stream info result with its audio item to Radio100592.showTrackInfo. On error
 * it stores the error text in lastBadHtml only for codes -3 and -1.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio100592TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio100592 radio;
	final AudioItem item;

	Radio100592TrackInfoResultListener(Radio100592 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Radio100592.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String errorHtml, int errorCode)
	{
		// Keep the HTML only for error codes -3 and -1
		if ( (errorCode == -3) ||
				(errorCode == -1) )
			radio.lastBadHtml = errorHtml;
	}
}
