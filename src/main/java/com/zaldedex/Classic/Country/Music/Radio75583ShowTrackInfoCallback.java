package com.zaldedex.Classic.Country.Music;

final class Radio75583ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio75583 owner;
	final AudioItem item;

   Radio75583ShowTrackInfoCallback(Radio75583 paramRadio, AudioItem paramAudioItem)
   {
      owner = paramRadio;
  		item = paramAudioItem;
   }

   /**
    * When paramTrackInfo is null, the artist, album and year are cleared, while the title and
    * description still come from the item. Dialog 3 is removed before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfo(TrackInfo paramTrackInfo)
   {
      owner.removeDialog(3);
      Radio75583.clearPendingTrackInfoItem(owner);
      owner.trackInfoTitle = item.title;
      if (paramTrackInfo != null)
      {
         owner.trackInfoArtist = paramTrackInfo.artist;
         owner.trackInfoAlbum = paramTrackInfo.album;
         owner.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Radio75583.resetTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      Radio75583.clearTrackInfoTask(owner);
      owner.showDialog(2);
   }
}
