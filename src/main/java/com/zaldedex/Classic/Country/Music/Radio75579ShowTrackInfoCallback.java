/*
 * Answers a track lookup by filling the owner's track info fields for one item and showing dialog
 * 2 in place of dialog 3. Title and description come from the item, and artist, album and year
 * come from the lookup result. The pending item is cleared first, and the track info task only
 * after every field is set.
 */
package com.zaldedex.Classic.Country.Music;

/**
 * Track information callback that fills in and shows the track dialog.
 */
final class Radio75579ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio75579 owner;
    final AudioItem item;

    Radio75579ShowTrackInfoCallback(Radio75579 aOwner, AudioItem aItem) {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Radio75579.clearPendingTrackInfoItem(owner);

        owner.trackInfoTitle = item.title;

        // A null result is not treated as an error: dialog 2 still opens, with artist, album and
        // year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // No information found for this track so set to blanks.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Radio75579.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        Radio75579.clearTrackInfoTask(owner);

        owner.showDialog(2);
    }

}
