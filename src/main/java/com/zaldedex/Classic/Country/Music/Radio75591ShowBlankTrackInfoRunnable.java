/*
 * Runnable that shows dialog 2 on the Radio75591 activity for an item without fetched details. It
 * removes dialog 3 and clears the pending item and task reference. It keeps only the item's title
 * and description and blanks artist, album, year and stream status. It resets the scroll offset
 * and sets showingTrackInfo before showDialog(2).
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75591ShowBlankTrackInfoRunnable
  implements Runnable
{
  final Radio75591 activity;

  final AudioItem item;

  Radio75591ShowBlankTrackInfoRunnable(Radio75591 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio75591.clearPendingTrackInfoItem(this.activity);
    Radio75591.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio75591.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
