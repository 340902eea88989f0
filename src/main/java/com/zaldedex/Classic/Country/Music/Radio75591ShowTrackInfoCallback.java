package com.zaldedex.Classic.Country.Music;

/**
 * Fills the activity's track fields from the lookup result and then shows dialog 2.
 */
final class Radio75591ShowTrackInfoCallback implements TrackInfoCallback
{
  final Radio75591 activity;

  final AudioItem item;

  Radio75591ShowTrackInfoCallback(Radio75591 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Radio75591.clearPendingTrackInfoItem(this.activity);
    // Title and description always come from the item, never from the lookup result.
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The stream status is always cleared so that text from a previously shown track does not carry over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // A new item opens at the top of the dialog.
    Radio75591.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // The task is dropped only after the fields are written, just before dialog 2 is shown.
    Radio75591.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
