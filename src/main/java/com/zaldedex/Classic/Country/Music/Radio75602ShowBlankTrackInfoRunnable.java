/*
 * Opens dialog 2 on a Radio75602 for one AudioItem with only its title and description, the other
 * text fields blanked. It first removes dialog 3 and clears the pending item and track-info task.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75602ShowBlankTrackInfoRunnable
  implements Runnable
{
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio75602.clearPendingTrackInfoItem(this.radio);
        // Cleared before the fields are filled; the callback variant clears it only just before
        // showing the dialog.
        Radio75602.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio75602.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    Radio75602ShowBlankTrackInfoRunnable(Radio75602 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    final Radio75602 radio;
    final AudioItem item;
}
