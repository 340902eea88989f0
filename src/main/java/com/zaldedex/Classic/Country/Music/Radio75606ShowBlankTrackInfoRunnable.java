/*
 * Opens dialog 2 with only the item's title and description. Dialog 3 is removed, the pending
 * item, task and scroll are reset through Radio75606's static helpers, and artist, album, year and
 * shoutcast become empty strings.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75606ShowBlankTrackInfoRunnable implements Runnable {
final Radio75606 radio;
final AudioItem item;

Radio75606ShowBlankTrackInfoRunnable(Radio75606 radio, AudioItem audioItem) {
    super();
    this.radio = radio;
    item = audioItem;
}

@Override
public final void run() {
    radio.removeDialog(3);
    Radio75606.clearPendingTrackInfoItem(radio);
    Radio75606.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75606.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
}
}
