/*
 * Copies a lookup result for one item into the Radio75576 activity's track info fields and
 * replaces dialog 3 with the track info dialog 2. Title and description always come from the item,
 * never from the result.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75576ShowTrackInfoCallback implements TrackInfoCallback {
  final Radio75576 radio;
  final AudioItem item;

  Radio75576ShowTrackInfoCallback(Radio75576 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio75576.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    // A null result is allowed; the dialog still opens, with artist, album and year empty.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75576.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio75576.clearTrackInfoTask(radio);
    radio.showDialog(2); // track info
  }
}
