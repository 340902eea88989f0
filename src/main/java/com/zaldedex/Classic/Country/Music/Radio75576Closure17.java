package com.zaldedex.Classic.Country.Music;

final class Radio75576Closure17 implements Runnable {
  final Radio75576 radio;
  final AudioItem item;

  Radio75576Closure17(Radio75576 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio75576.access$5200(radio);
    Radio75576.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75576.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2); // track info
  }
}
