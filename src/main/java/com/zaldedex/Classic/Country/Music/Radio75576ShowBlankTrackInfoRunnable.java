/*
 * Opens the Radio75576 track info dialog with no looked-up details: it removes dialog 3, clears
 * the activity's pending item and task, takes title and description from the item, blanks artist,
 * album, year and shoutcast, and shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75576ShowBlankTrackInfoRunnable implements Runnable {
  final Radio75576 radio;
  final AudioItem item;

  Radio75576ShowBlankTrackInfoRunnable(Radio75576 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio75576.clearPendingTrackInfoItem(radio);
    Radio75576.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75576.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2); // track info
  }
}
