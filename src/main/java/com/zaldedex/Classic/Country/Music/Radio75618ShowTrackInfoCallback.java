/*
 * Callback that writes one item's track info lookup into a Radio75618 activity and shows dialog 2.
 * Title and description come from the item, and artist, album and year come from the result.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75618ShowTrackInfoCallback implements TrackInfoCallback {
   final Radio75618 radio;
   final AudioItem item;

   Radio75618ShowTrackInfoCallback(Radio75618 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo track) {
      this.radio.removeDialog(3);
      Radio75618.clearPendingTrackInfoItem(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // With a null result those three fields become empty, so nothing from an earlier item is
      // shown.
      if(track != null) {
         this.radio.trackInfoArtist = track.artist;
         this.radio.trackInfoAlbum = track.album;
         this.radio.trackInfoYear = track.year;
      } else {
         this.radio.trackInfoArtist = this.radio.trackInfoAlbum = this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio75618.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      Radio75618.clearTrackInfoTask(this.radio);
      this.radio.showDialog(2);
   }
}
