package com.zaldedex.Classic.Country.Music;

final class Radio75569TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final Radio75569 radio;
	final AudioItem item;
	
	Radio75569TrackInfoResultListener(Radio75569 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(LoadResult paramLoadResult)
	{
		Radio75569.showTrackInfo(radio, item, paramLoadResult);
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 keep the returned text as lastBadHtml; all other codes are ignored.
		switch (paramInt)
		{
		case -3:
		case -1:
			radio.lastBadHtml = paramString;
		// Fall-through: after storing lastBadHtml the -3 and -1 cases also reach this return.
		case -2:
		case 0:
		default:
			return;
		}
	}
}
