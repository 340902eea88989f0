/*
 * Shows track info for an item on its Radio75568 using only the item's title and description,
 * blanking artist, album, year and shoutcast, after removing dialog 3 and before showing dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75568ShowBlankTrackInfoRunnable implements Runnable {
    final Radio75568 radio;
    final AudioItem item;

    Radio75568ShowBlankTrackInfoRunnable(final Radio75568 host, final AudioItem audioItem) {
        radio = host;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio75568.clearPendingTrackInfoItem(radio);
        // The task reference is cleared here before the fields are written; the callback variant
        // clears it last.
        Radio75568.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75568.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
