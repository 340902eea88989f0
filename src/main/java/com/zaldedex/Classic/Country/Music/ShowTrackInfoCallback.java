/*
 * Takes the result of a track-info lookup for one audio item and shows it on the radio, replacing
 * dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Radio75597 radio;
  final AudioItem item;
  
  ShowTrackInfoCallback( Radio75597 radio, AudioItem item ) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog( 3 );
    Radio75597.clearPendingTrackInfoItem( radio );
    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with title and description from the item and blank
    // artist, album and year.
    if ( trackInfo != null ) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75597.resetTrackInfoScroll( radio );
    radio.showingTrackInfo = true;
    // The task reference is cleared only after every field is set, just before the dialog is
    // shown.
    Radio75597.clearTrackInfoTask( radio );
    radio.showDialog( 2 );
  }
}
