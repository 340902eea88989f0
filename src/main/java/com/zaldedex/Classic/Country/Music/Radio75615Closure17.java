package com.zaldedex.Classic.Country.Music;

final class Radio75615Closure17 implements Runnable {
    final Radio75615 radio;
    final AudioItem item;
    Radio75615Closure17(Radio75615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's own title and description, and no looked-up
        // details.
        radio.removeDialog(3);
        Radio75615.access$5200(radio);
        Radio75615.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75615.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
