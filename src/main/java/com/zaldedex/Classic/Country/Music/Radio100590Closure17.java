package com.zaldedex.Classic.Country.Music;

/**
 *  Shows the track info dialog with only the audio item's own title and description. 
 */
final class Radio100590Closure17 implements Runnable {
    Radio100590Closure17(Radio100590 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    final Radio100590 radio;
    
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100590.access$5200(radio);
        
        // Unlike the track info callback, this runs before the fields are filled in.
        Radio100590.access$5400(radio);

        radio.trackInfoTitle = item.title;
        // Only the item's own title and description are shown. The other fields are cleared so
        // values from an earlier track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio100590.access$5000(radio);
        
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
