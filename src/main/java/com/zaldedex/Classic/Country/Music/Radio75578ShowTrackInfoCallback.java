/*
 * Copies a lookup result for one item into the Radio75578 activity's track info fields and then
 * replaces dialog 3 with dialog 2. Title and description come from the item; the result supplies
 * artist, album and year.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75578ShowTrackInfoCallback implements TrackInfoCallback
{
   final AudioItem item;
   final Radio75578 radio;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      Radio75578.clearPendingTrackInfoItem(radio);
      radio.trackInfoTitle = item.title;
      // With a null result those three fields become empty strings and the dialog still opens.
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio75578.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      Radio75578.clearTrackInfoTask(radio);
      radio.showDialog(2);
   }



   Radio75578ShowTrackInfoCallback(Radio75578 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
}
