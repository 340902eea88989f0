package com.zaldedex.Classic.Country.Music;

final class Radio75576Closure16 implements TrackInfoCallback {
  final Radio75576 radio;
  final AudioItem item;

  Radio75576Closure16(Radio75576 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio75576.access$5200(radio);
    radio.trackInfoTitle = item.title;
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
    Radio75576.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio75576.access$5400(radio);
    radio.showDialog(2); // track info
  }
}
