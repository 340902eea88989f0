/*
 * TrackInfoCallback that fills the Radio75592 activity's track-info fields from a lookup result
 * and opens dialog 2. Dialog 3 is removed and the pending item cleared first. Title and
 * description always come from the stored AudioItem. The scroll offset is reset, showingTrackInfo
 * is set and the task reference cleared before showDialog(2).
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75592ShowTrackInfoCallback implements TrackInfoCallback {
	Radio75592ShowTrackInfoCallback(Radio75592 outer, AudioItem audioItem) {
		
		super();
        this.outer = outer;
        this.audioItem = audioItem;
    }

	 @Override
	 public final void onTrackInfo(TrackInfo info) {
         outer.removeDialog(3);
         Radio75592.clearPendingTrackInfoItem(outer);
         outer.trackInfoTitle = audioItem.title;

         // A null result leaves artist, album and year as empty strings, but the dialog still
         // opens.
         if (info != null) {
             outer.trackInfoArtist = info.artist;
             outer.trackInfoAlbum = info.album;
             outer.trackInfoYear = info.year;
         } else {
             outer.trackInfoArtist = "";
             outer.trackInfoAlbum = "";
             outer.trackInfoYear = "";
         }

         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = audioItem.description;
         Radio75592.resetTrackInfoScroll(outer);
         outer.showingTrackInfo = true;
         Radio75592.clearTrackInfoTask(outer);
         outer.showDialog(2);
     }

final Radio75592 outer;
final AudioItem audioItem;
}
