/*
 * Receives a stream info lookup outcome for one item and forwards a result to the owner's static
 * showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75583TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio75583 owner;
	final AudioItem item;

   Radio75583TrackInfoResultListener(Radio75583 radio, AudioItem audioItem)
   {
      owner = radio;
   	item = audioItem;
   }

   @Override
   public final void onResult(LoadResult result)
   {
      Radio75583.showTrackInfo(owner, item, result);
   }

   @Override
   public final void onError(String lastBadHtml, int resultCode)
   {
      // only result codes -3 and -1 keep the returned html
      if (resultCode != -3 && resultCode != -1)
      {
         // For example, code -2 returns here, so lastBadHtml keeps its earlier value.
         return;
      }
      owner.lastBadHtml = lastBadHtml;
   }
}
