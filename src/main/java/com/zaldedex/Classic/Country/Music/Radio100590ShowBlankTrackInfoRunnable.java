/*
 * Fills the radio activity's track info fields from the audio item alone, with artist, album, year
 * and stream text set to empty strings, then replaces dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

/**
 *  Shows the track info dialog with only the audio item's own title and description. 
 */
final class Radio100590ShowBlankTrackInfoRunnable implements Runnable {
    Radio100590ShowBlankTrackInfoRunnable(Radio100590 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    final Radio100590 radio;
    
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100590.clearPendingTrackInfoItem(radio);
        
        Radio100590.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio100590.resetTrackInfoScroll(radio);
        
        // Set before showDialog(2), so the flag is already true when that dialog is prepared.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
