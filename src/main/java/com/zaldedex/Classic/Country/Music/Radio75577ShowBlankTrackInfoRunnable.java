/*
 * Opens the Radio75577 dialog 2 for an item without looked-up details. It removes dialog 3, clears
 * the pending item and task through the activity's static helpers, fills title and description
 * from the item, empties the other fields and resets the scroll before showing.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75577ShowBlankTrackInfoRunnable
    implements Runnable
{
    final AudioItem item;
    final Radio75577 radio;

    Radio75577ShowBlankTrackInfoRunnable(Radio75577 radio, AudioItem item)
    {
        super();
    	this.radio = radio;    	
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio75577.clearPendingTrackInfoItem(radio);
        Radio75577.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75577.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
