/*
 * Connects a StreamInfoTask to the Radio75592 activity. A successful result goes, with the stored
 * AudioItem, to Radio75592.showTrackInfo. An error only records the failing text.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75592TrackInfoResultListener implements StreamInfoTask.ResultListener {
	Radio75592TrackInfoResultListener(Radio75592 outer, AudioItem audioItem) {
		super();
        this.outer = outer;
        this.audioItem = audioItem;
    }
	
	@Override
	public final void onResult(LoadResult result) {
           Radio75592.showTrackInfo(outer, audioItem, result);
        }

        @Override
        public final void onError(String caller, int reason) {
            // Codes -3 and -1 store the first argument in lastBadHtml; the default branch does
            // nothing.
            switch (reason) {

                case -3:
                case -1:
                    outer.lastBadHtml = caller;
                    break;

                default:
                    break;
            }
        }

final Radio75592 outer;
final AudioItem audioItem;
}
