package com.zaldedex.Classic.Country.Music;

/**
 * Forwards stream info results to the activity; errors only record the HTML.
 */
final class Radio75575TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75575 outer;
	final AudioItem item;

	Radio75575TrackInfoResultListener(final Radio75575 paramHLSRadio, final AudioItem item)
	{
		this.outer = paramHLSRadio;
		this.item = item;		
	}	
			
	@Override
	public final void onResult(LoadResult loadresult) {				
		Radio75575.showTrackInfo(outer, item, loadresult);
	}
			
	@Override
	public final void onError(String lastBadHtm, int request) {
		// Only request codes -3 and -1 store the HTML; other errors are ignored.
		if (request != -3 && request != -1) {
			return;
		}
		outer.lastBadHtml = lastBadHtm;
	}

};
