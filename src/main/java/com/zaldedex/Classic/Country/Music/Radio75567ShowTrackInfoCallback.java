/*
 * Receives the TrackInfo looked up for one item and publishes it on its Radio75567: dialog 3 is
 * removed, the trackInfo fields are set, and dialog 2 is shown.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75567ShowTrackInfoCallback implements TrackInfoCallback {
   final Radio75567 radio;
   final AudioItem item;

   Radio75567ShowTrackInfoCallback(Radio75567 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio75567.clearPendingTrackInfoItem(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens dialog 2, with artist, album and year set to empty strings.
      // Title and description always come from the item and never from the result.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio75567.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      // The task reference is cleared only after every field is filled, just before the dialog is
      // shown.
      Radio75567.clearTrackInfoTask(this.radio);
      this.radio.showDialog(2);
   }
}
