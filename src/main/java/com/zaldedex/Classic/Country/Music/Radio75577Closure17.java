package com.zaldedex.Classic.Country.Music;

/**
 * Fallback that shows track info with only the item's title and description, and clears every
 * looked-up field.
 */
final class Radio75577Closure17
    implements Runnable
{
    final AudioItem item;
    final Radio75577 radio;

    Radio75577Closure17(Radio75577 radio1, AudioItem audioitem)
    {
        super();
    	this.radio = radio1;    	
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio75577.access$5200(radio);
        Radio75577.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75577.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
