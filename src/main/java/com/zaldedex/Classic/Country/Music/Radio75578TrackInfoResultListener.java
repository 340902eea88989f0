package com.zaldedex.Classic.Country.Music;

/**
 * Listener for a live stream info lookup; a successful result goes back to the radio for this
 * item.
 */
final class Radio75578TrackInfoResultListener implements StreamInfoTask.ResultListener
{
   final AudioItem item;
   final Radio75578 radio;

   @Override
   public final void onError(String s, int i)
   {
      // Only error codes -3 and -1 keep the returned text; every other code is ignored.
      if (i != -3 && i != -1)
      {
         return;
      }
      radio.lastBadHtml = s;
   }

   @Override
   public final void onResult(LoadResult loadresult)
   {
      Radio75578.showTrackInfo(radio, item, loadresult);
   }



   Radio75578TrackInfoResultListener(Radio75578 radio75578, AudioItem audioitem)
   {
      radio = radio75578;
      item = audioitem;
   }
}
