/*
 * Shows dialog 2 for an item without lookup data, after removing dialog 3. Only the title and
 * description come from the item, and the other four fields are blanked.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75583ShowBlankTrackInfoRunnable implements Runnable
{
	final Radio75583 owner;
	final AudioItem item;

   Radio75583ShowBlankTrackInfoRunnable(Radio75583 radio, AudioItem audioItem)
   {
      owner = radio;
  		item = audioItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Radio75583.clearPendingTrackInfoItem(owner);
      // The task is cleared before the fields are filled, after the pending item.
      Radio75583.clearTrackInfoTask(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Radio75583.resetTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
