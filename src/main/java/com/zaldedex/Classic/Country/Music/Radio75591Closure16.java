package com.zaldedex.Classic.Country.Music;

/**
 * Fills the activity's track fields from the lookup result and then shows dialog 2.
 */
final class Radio75591Closure16 implements TrackInfoCallback
{
  final Radio75591 activity;

  final AudioItem item;

  Radio75591Closure16(Radio75591 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Radio75591.access$5200(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null result still shows the dialog, with empty artist, album and genre.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    // Notes are always cleared so that text from a previously shown track does not carry over.
    this.activity.trackNotes = "";
    this.activity.trackDescription = this.item.description;
    Radio75591.access$5000(this.activity);
    this.activity.trackInfoAvailable = true;
    Radio75591.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
