/*
 * Turns a TrackInfo result for one item into the activity's track info fields and swaps dialog 3
 * for dialog 2. Title and description always come from the item. Artist, album and year come from
 * the result, or become empty strings when it is null, and shoutcast is always emptied.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75606ShowTrackInfoCallback implements TrackInfoCallback {
final Radio75606 radio;
final AudioItem item;

Radio75606ShowTrackInfoCallback(Radio75606 radio, AudioItem audioItem) {
    super();
    this.radio = radio;
    item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio75606.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
    } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75606.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio75606.clearTrackInfoTask(radio);
    radio.showDialog(2);
}
}
