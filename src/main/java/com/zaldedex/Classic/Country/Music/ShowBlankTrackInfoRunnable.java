/*
 * Fills the radio's track-info fields from the audio item alone, leaving artist, album, year and
 * the Shoutcast field blank, then replaces dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class ShowBlankTrackInfoRunnable
  implements Runnable
{
  final Radio75597 radio;
  final AudioItem item;

  ShowBlankTrackInfoRunnable( Radio75597 radio, AudioItem audioItem ) {
    this.radio = radio;
    item = audioItem;
  }
  
  @Override
  public void run() {
    // The pending item and the track-info task are cleared first, so no earlier lookup stays
    // recorded on the radio.
    radio.removeDialog( 3 );
    Radio75597.clearPendingTrackInfoItem( radio ); 
    Radio75597.clearTrackInfoTask( radio );
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75597.resetTrackInfoScroll( radio );
    radio.showingTrackInfo = true;
    radio.showDialog( 2 );
  }
}
