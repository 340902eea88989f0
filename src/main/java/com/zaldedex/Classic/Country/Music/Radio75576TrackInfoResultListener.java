/*
 * Links a StreamInfoTask lookup for one item to the Radio75576 activity, passing each result with
 * the item to the activity's static showTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75576TrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Radio75576 radio;
  final AudioItem item;

  Radio75576TrackInfoResultListener(Radio75576 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    Radio75576.showTrackInfo(radio, item, result);
  }

  @Override
  public final void onError(String htmlCode, int errorCode) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code leaves it
    // unchanged.
    switch (errorCode) {
      case -3:
      case -1:
        radio.lastBadHtml = htmlCode;
        break;
    }
  }
}
