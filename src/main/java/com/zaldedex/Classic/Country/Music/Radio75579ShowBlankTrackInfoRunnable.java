package com.zaldedex.Classic.Country.Music;

/**
 * Runnable that shows the track dialog without any track details.
 */
final class Radio75579ShowBlankTrackInfoRunnable implements Runnable {
    /**
     * The activity whose track-info fields and dialogs this runnable updates, fixed when the
     * runnable is made.
     */
    final Radio75579 owner;
    /**
     * The dialog's title and description always come from this captured item, not from any later
     * selection.
     */
    final AudioItem item;

    Radio75579ShowBlankTrackInfoRunnable(Radio75579 aOwner, AudioItem aItem) {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public final void run() {
        // Unlike Radio75579ShowTrackInfoCallback, clearTrackInfoTask runs here before the fields are filled in.
        owner.removeDialog(3);

        Radio75579.clearPendingTrackInfoItem(owner);

        Radio75579.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;

        // No information found for this track so set to blanks.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Radio75579.resetTrackInfoScroll(owner);

        // Set before showDialog(2), so code building the dialog already sees it as true.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
