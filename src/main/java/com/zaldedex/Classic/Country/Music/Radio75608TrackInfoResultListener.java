package com.zaldedex.Classic.Country.Music;

/**
 * Reports the fetch result back to the activity for the item this listener was created with.
 */
final class Radio75608TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio75608 radio;
  final AudioItem item;

  Radio75608TrackInfoResultListener(Radio75608 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // The item passed on is the one captured at construction, not whatever is pending when the
    // result arrives.
    Radio75608.showTrackInfo(this.radio, this.item, result);
  }

  @Override
  public final void onError(String streamUri, int status)
  {
    // Only error codes -3 and -1 record the HTML in lastBadHtml. Other codes are ignored.
    if ((status == -3) || (status == -1))
      this.radio.lastBadHtml = streamUri;
  }
}
