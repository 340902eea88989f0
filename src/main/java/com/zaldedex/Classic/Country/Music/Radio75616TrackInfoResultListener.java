package com.zaldedex.Classic.Country.Music;

//	Receives the result of a live stream info lookup for an audio item.
final class Radio75616TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio75616 owner;
	final AudioItem item;

	Radio75616TrackInfoResultListener(Radio75616 paramRadio75616, AudioItem paramAudioItem)
	{
		this.owner = paramRadio75616;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(LoadResult paramTrackInfo)
	{
		Radio75616.showTrackInfo(this.owner, this.item, paramTrackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only results -3 and -1 keep the returned string in lastBadHtml; other errors are
		// ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.owner.lastBadHtml = paramString;
	}
}
