package com.zaldedex.Classic.Country.Music;

/**
 * Relays stream-info results for one item to Radio75618.showTrackInfo. Errors only record the HTML
 * for codes -3 and -1.
 */
final class Radio75618TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Radio75618 radio;
   final AudioItem item;

   Radio75618TrackInfoResultListener(Radio75618 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      Radio75618.showTrackInfo(this.radio, this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 cause the raw HTML to be kept as lastBadHtml. Other codes are
      // ignored.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
