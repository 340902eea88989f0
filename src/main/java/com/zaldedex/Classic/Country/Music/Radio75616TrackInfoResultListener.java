package com.zaldedex.Classic.Country.Music;

//	Receives the result of a live stream info lookup for an audio item.
final class Radio75616TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio75616 owner;
	final AudioItem item;

	Radio75616TrackInfoResultListener(Radio75616 radio, AudioItem item)
	{
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// The item passed on is the one given at construction, so the result is shown for that
		// item.
		Radio75616.showTrackInfo(this.owner, this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only results -3 and -1 keep the returned string in lastBadHtml; other errors are
		// ignored.
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
