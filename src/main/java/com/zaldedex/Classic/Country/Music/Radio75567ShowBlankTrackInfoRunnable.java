/*
 * Fills the owning Radio75567's track info fields from the item alone, with the title and
 * description kept and artist, album, year and shoutcast set empty, then removes dialog 3 and
 * shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75567ShowBlankTrackInfoRunnable implements Runnable {
   final Radio75567 radio;
   final AudioItem item;

   Radio75567ShowBlankTrackInfoRunnable(Radio75567 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio75567.clearPendingTrackInfoItem(this.radio);
      // The task reference is cleared before any field is written, earlier than in the callback
      // variant.
      Radio75567.clearTrackInfoTask(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio75567.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
