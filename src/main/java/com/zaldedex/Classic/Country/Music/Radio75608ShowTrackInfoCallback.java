/*
 * Takes a TrackInfo lookup result for one AudioItem, copies it into Radio75608's track-info
 * fields, and then swaps dialog 3 for dialog 2. Title and description always come from the item,
 * never from the lookup.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75608ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Radio75608 radio;
  final AudioItem item;

  Radio75608ShowTrackInfoCallback(Radio75608 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    Radio75608.clearPendingTrackInfoItem(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from a previously shown track do not
    // stay in the fields.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio75608.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    Radio75608.clearTrackInfoTask(this.radio);
    this.radio.showDialog(2);
  }
}
