/*
 * Passes a stream-info task's outcome for one audio item to the radio: a result goes to
 * Radio75597.showTrackInfo, and an error shows nothing.
 */
package com.zaldedex.Classic.Country.Music;

final class TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio75597 radio;
  final AudioItem item;

  TrackInfoResultListener( Radio75597 radio, AudioItem audioItem ) {
    this.radio = radio;
    item = audioItem;
  }

  @Override
  public void onError( String html, int code ) {
    // Only codes -3 and -1 keep the html on the radio; any other code is dropped.
    if ( code == -3 || code == -1 ) {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public void onResult( LoadResult loadResult ) {
    Radio75597.showTrackInfo( radio, item, loadResult );
  }
}
