/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and Shoutcast; unlike Radio75605$16, it refreshes before setting the fields.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75605$17 implements Runnable
{ final Radio75605 radio;

  final AudioItem item;
  
  Radio75605$17(Radio75605 activity, AudioItem radioItem)
  {
    radio = activity;
    item = radioItem;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio75605.resetTrackInfo(radio);
    Radio75605.refreshTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75605.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
