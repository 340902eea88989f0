/*
 * Fills the owner's track fields from a lookup answer for one item and shows dialog 2 after
 * removing dialog 3. Title and description come from the item, and artist, album and year come
 * from the answer.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75585ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio75585 radio;
    final AudioItem audioItem;

    Radio75585ShowTrackInfoCallback(Radio75585 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio75585.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        // When the answer is null, the three fields become empty strings and the dialog still
        // opens.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio75585.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        // The task is cleared after the fields and showingTrackInfo are set, just before dialog 2
        // is shown.
        Radio75585.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
