/*
 * Forwards a stream info result for its item to Radio75604.showTrackInfo. On error, codes -1 and
 * -3 store the returned page in the activity's lastBadHtml, and any other code is ignored.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75604TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio75604 outer;
	final AudioItem item;
	
	@Override
	final public void onResult(LoadResult result) {
		Radio75604.showTrackInfo(outer, item, result);
	}
	
	@Override
	final public void onError(String html, int errorType) {
		switch (errorType) {
			case -1:
			case -3:
				outer.lastBadHtml = html;				
				break;
		}
	}	
	  
	Radio75604TrackInfoResultListener(Radio75604 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}	
}
