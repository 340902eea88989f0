/*
 * Forwards a StreamInfoTask result for the item to Radio75574.showTrackInfo. On error, it keeps
 * the page text only for codes -1 and -3.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75574TrackInfoResultListener implements StreamInfoTask.ResultListener 
{
	final Radio75574 radio;
    final AudioItem item;

    Radio75574TrackInfoResultListener(Radio75574 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) 
    {
        Radio75574.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        // Any other code, such as 0 or -2, returns without touching lastBadHtml.
        default:
            return;

        case -1:
        case -3:
        {
            radio.lastBadHtml = html;
            return;
        }
        }
    }
}
