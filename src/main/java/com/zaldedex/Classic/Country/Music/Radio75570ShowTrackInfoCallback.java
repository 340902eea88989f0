/*
 * Callback that takes the TrackInfo looked up for one item and shows it on its Radio75570. Dialog
 * 3 is removed, the trackInfo fields are set, and dialog 2 is shown.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75570ShowTrackInfoCallback implements TrackInfoCallback
{
    final Radio75570 owner;
    final AudioItem item;

    // Constructor to allow this class access to aspects of the containing class
    Radio75570ShowTrackInfoCallback(Radio75570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Radio75570.clearPendingTrackInfoItem(owner);

        owner.trackInfoTitle = item.title;

        // A null result still shows dialog 2, with artist, album and year empty. Title and
        // description come from the item either way, and shoutcast is always emptied.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio75570.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;

        // The task reference is cleared only after all fields have been set.
        Radio75570.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
