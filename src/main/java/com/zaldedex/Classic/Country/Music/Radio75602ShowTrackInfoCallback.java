/*
 * Shows dialog 2 on a Radio75602 for one AudioItem, taking title and description from the item and
 * artist, album and year from the TrackInfo passed in.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75602ShowTrackInfoCallback
  implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio75602.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings; non-null values are
        // copied as they are.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, whatever the TrackInfo holds.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio75602.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio75602.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }

    Radio75602ShowTrackInfoCallback(Radio75602 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    final Radio75602 radio;
    final AudioItem item;
}
