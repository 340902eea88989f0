/*
 * Receives track info for one AudioItem and shows dialog 2. It removes dialog 3 and resets the
 * fields. Title and description come from the item, while artist, album and year come from
 * trackInfo, or are empty strings when it is null. The Shoutcast field is always blanked, and the
 * views are updated and refreshed before the dialog appears.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75605$16 implements TrackInfoCallback
{
  final Radio75605 radio;
  final AudioItem item;
  
  Radio75605$16(Radio75605 activity, AudioItem radioItem)
  {
    radio = activity;
    item = radioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio75605.resetTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    
    Radio75605.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio75605.refreshTrackInfo(radio);
    radio.showDialog(2);
  }
}
