package com.zaldedex.Classic.Country.Music;

/**
 * Fallback used when no lookup result is usable. The item supplies the only text shown.
 */
final class Radio75570ShowBlankTrackInfoRunnable implements Runnable
{
    final Radio75570 owner;
    final AudioItem item;

    // Constructor to allow this class access to aspects of the containing class
    Radio75570ShowBlankTrackInfoRunnable(Radio75570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    // Shows the track info dialog with only the item's title and description
    @Override
    final public void run()
    {
        // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
        owner.removeDialog(3);
        Radio75570.clearPendingTrackInfoItem(owner);

        Radio75570.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;
        // Set to empty strings, not null, so no value from an earlier track remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio75570.resetTrackInfoScroll(owner);

        // Set before showDialog so the flag is already true when the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
