/*
 * Fills Radio75608's track-info fields for one AudioItem using only the item's title and
 * description. It then replaces dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75608ShowBlankTrackInfoRunnable
  implements Runnable
{
  final Radio75608 radio;
  final AudioItem item;

  Radio75608ShowBlankTrackInfoRunnable(Radio75608 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio75608.clearPendingTrackInfoItem(this.radio);
    Radio75608.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // No metadata source is consulted here, so artist, album, year and shoutcast text are all set
    // to empty strings rather than left from an earlier track.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio75608.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
