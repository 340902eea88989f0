/*
 * Listener given to a StreamInfoTask for one AudioItem. Results go to Radio75598.showTrackInfo
 * with the item, and errors only record the received text on the radio.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75598TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final Radio75598 radio;
	final AudioItem item;
	
	Radio75598TrackInfoResultListener(Radio75598 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		
	    Radio75598.showTrackInfo(radio, item, result);
	    
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		
		// only these two error codes keep the page text
		switch (errorCode) {
		
		case -3:
			
			// lastBadHtml is overwritten each time, so it holds the text from the latest -3 or -1
			// error.
			radio.lastBadHtml = badHtml;
			break;
			
		case -1:
			
			radio.lastBadHtml = badHtml;
			break;
			
		default:
			
			break;
		
		}

	}

}
