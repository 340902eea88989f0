package com.zaldedex.Classic.Country.Music;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Radio75571Closure17 implements Runnable {
    final Radio75571 radio;

    final AudioItem item;

    Radio75571Closure17(Radio75571 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, then dialog 2 is shown with the blanked fields.
        radio.removeDialog(3);
        Radio75571.access$5200(radio);
        Radio75571.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75571.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
