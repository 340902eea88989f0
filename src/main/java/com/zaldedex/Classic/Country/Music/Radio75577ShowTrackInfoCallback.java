/*
 * Copies a lookup result for one item into the Radio75577 activity's track info fields, then
 * removes dialog 3 and shows dialog 2. The pending item is cleared first and the task reference
 * last, after every field is written.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75577ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio75577 radio;

    Radio75577ShowTrackInfoCallback(Radio75577 radio, AudioItem item)
    {
        super();
    	this.radio = radio;        
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio75577.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of failing.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is blanked in both cases, so a value left by an earlier lookup is
        // overwritten.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75577.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio75577.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
