package com.zaldedex.Classic.Country.Music;

/**
 * Called with the result of the track info lookup.
 * 
 * Stores the track information in fields of the enclosing Radio object, then shows the track info dialog.
 */
final class Radio100590ShowTrackInfoCallback implements TrackInfoCallback {
    Radio100590ShowTrackInfoCallback(Radio100590 radio, AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }

    final Radio100590 radio;
    
    final AudioItem item;
    
    /**
     * A null trackInfo means no info was found. The dialog still opens, with only the title and
     * description filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog. It is removed before dialog 2 shows the track info.
        radio.removeDialog(3);
        
        Radio100590.clearPendingTrackInfoItem(radio);
        
        // The title comes from the item in both branches; the lookup result never supplies it.
        radio.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            // No track info available
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        // The shoutcast field is always cleared, because this lookup never supplies it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio100590.resetTrackInfoScroll(radio);
        
        // The flag is set before the dialog is shown.
        radio.showingTrackInfo = true;
        // Unlike the blank runnable, the task is cleared here after the fields are filled in.
        Radio100590.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
