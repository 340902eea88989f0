/*
 * Runnable that sets a Radio75618 activity's track info to an item's title and description and
 * blanks the other text fields. It then clears the pending item and task references and shows
 * dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75618ShowBlankTrackInfoRunnable implements Runnable {
   final Radio75618 radio;
   final AudioItem item;

   Radio75618ShowBlankTrackInfoRunnable(Radio75618 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio75618.clearPendingTrackInfoItem(this.radio);
      Radio75618.clearTrackInfoTask(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // One chained assignment gives all four fields the same empty string.
      this.radio.trackInfoArtist = this.radio.trackInfoAlbum = this.radio.trackInfoYear = this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio75618.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
