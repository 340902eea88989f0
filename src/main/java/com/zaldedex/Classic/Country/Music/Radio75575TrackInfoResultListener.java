/*
 * Connects a StreamInfoTask lookup for one item back to the Radio75575 activity: a result goes,
 * together with the item, to the activity's static showTrackInfo, and an error can only change the
 * activity's lastBadHtml field.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75575TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75575 outer;
	final AudioItem item;

	Radio75575TrackInfoResultListener(final Radio75575 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;		
	}	
			
	@Override
	public final void onResult(LoadResult result) {				
		Radio75575.showTrackInfo(outer, item, result);
	}
			
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML; other errors are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}

};
