/*
 * Shows fetched track details in dialog 2 for the constructor's item. It removes dialog 3, clears
 * the pending item, and takes artist, album and year from the TrackInfo or blanks them when it is
 * null. It clears the task last before showing the dialog.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75574ShowTrackInfoCallback implements TrackInfoCallback 
{
	final Radio75574 radio;
    final AudioItem item;

    Radio75574ShowTrackInfoCallback(Radio75574 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
    {
        radio.removeDialog(3);
        Radio75574.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blank in this path, whatever the TrackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75574.resetTrackInfoScroll(radio);
        // The flag is set before clearTrackInfoTask and showDialog(2) that follow.
        radio.showingTrackInfo = true;
        Radio75574.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
