package com.zaldedex.Classic.Country.Music;

final class Radio75568Closure17 implements Runnable {
    final Radio75568 radio;
    final AudioItem item;

    Radio75568Closure17(final Radio75568 host, final AudioItem i) {
        radio = host;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio75568.access$5200(radio);
        Radio75568.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75568.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
