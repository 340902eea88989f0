/*
 * Turns a track info lookup result into the radio activity's track info fields, then replaces
 * dialog 3 with dialog 2. A null result is taken as no data, so artist, album and year become
 * empty strings. Title and description always come from the audio item, and the stream text is
 * always cleared.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio100591ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio100591 radio;
    final AudioItem item;

    Radio100591ShowTrackInfoCallback(Radio100591 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio100591.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio100591.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio100591.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
