/*
 * StreamInfoTask listener for one item: results go to Radio75567.showTrackInfo together with the
 * item, and errors only record their text.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75567TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Radio75567 radio;
   final AudioItem item;

   Radio75567TrackInfoResultListener(Radio75567 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(final LoadResult loadResult) {
      Radio75567.showTrackInfo(this.radio, this.item, loadResult);
   }

   @Override
   public final void onError(final String lastBadHtml, final int statusCode) {
      // Only status codes -3 and -1 store the text in lastBadHtml; any other code leaves it
      // unchanged.
      if(statusCode == -3 || statusCode == -1) {
         this.radio.lastBadHtml = lastBadHtml;
      }

   }
}
