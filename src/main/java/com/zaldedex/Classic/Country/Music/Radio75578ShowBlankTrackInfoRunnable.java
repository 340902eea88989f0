/*
 * Fills the Radio75578 activity's track info fields from the item alone, title and description,
 * with artist, album, year and shoutcast empty, then swaps dialog 3 for dialog 2. The pending item
 * and task are cleared through the activity's static helpers before any field is set.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75578ShowBlankTrackInfoRunnable
   implements Runnable
{
   final AudioItem item;
   final Radio75578 radio;

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Radio75578.clearPendingTrackInfoItem(radio);
      Radio75578.clearTrackInfoTask(radio);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio75578.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

  

   Radio75578ShowBlankTrackInfoRunnable(Radio75578 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
}
