/*
 * Runnable that shows dialog 2 for one item using only the item's title and description. It first
 * removes dialog 3 and calls the owner's clearPendingTrackInfoItem, clearTrackInfoTask and
 * resetTrackInfoScroll helpers, then fills the owner's fields.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75594ShowBlankTrackInfoRunnable implements Runnable {
    final AudioItem item;

    final Radio75594 owner;

    Radio75594ShowBlankTrackInfoRunnable(Radio75594 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio75594.clearPendingTrackInfoItem(owner);
        Radio75594.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked on every run, so no value left by an
        // earlier item survives.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio75594.resetTrackInfoScroll(owner);
        // No track info is available; show the dialog with the cleared fields.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
