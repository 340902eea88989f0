package com.zaldedex.Classic.Country.Music;

final class Radio75583ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio75583 owner;
	final AudioItem item;

   Radio75583ShowTrackInfoCallback(Radio75583 radio, AudioItem audioItem)
   {
      owner = radio;
  		item = audioItem;
   }

   /**
    * When trackInfo is null, the artist, album and year are cleared, while the title and
    * description still come from the item. Dialog 3 is removed before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      Radio75583.clearPendingTrackInfoItem(owner);
      owner.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         // Copied without null checks, so a null field in trackInfo is shown as null.
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // Cleared on both branches, so this callback never fills the Shoutcast field.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Radio75583.resetTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      // Cleared after the fields are set, the reverse of the blank runnable's order.
      Radio75583.clearTrackInfoTask(owner);
      owner.showDialog(2);
   }
}
