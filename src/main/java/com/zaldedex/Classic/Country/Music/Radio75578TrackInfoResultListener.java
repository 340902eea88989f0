/*
 * Connects a StreamInfoTask lookup for one item to the Radio75578 activity: each result goes with
 * the item to the activity's static showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75578TrackInfoResultListener implements StreamInfoTask.ResultListener
{
   final AudioItem item;
   final Radio75578 radio;

   @Override
   public final void onError(String html, int errorCode)
   {
      // Error codes other than -3 and -1 return at once, leaving lastBadHtml as it was.
      if (errorCode != -3 && errorCode != -1)
      {
         return;
      }
      radio.lastBadHtml = html;
   }

   @Override
   public final void onResult(LoadResult result)
   {
      Radio75578.showTrackInfo(radio, item, result);
   }



   Radio75578TrackInfoResultListener(Radio75578 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
}
