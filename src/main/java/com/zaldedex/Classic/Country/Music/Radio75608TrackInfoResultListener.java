package com.zaldedex.Classic.Country.Music;

/**
 * Reports the fetch result back to the activity for the item this closure was created with.
 */
final class Radio75608TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio75608 radio;
  final AudioItem item;

  Radio75608TrackInfoResultListener(Radio75608 paramRadio75608, AudioItem paramAudioItem)
  {
    this.radio = paramRadio75608;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramHtmlResult)
  {
    Radio75608.showTrackInfo(this.radio, this.item, paramHtmlResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the HTML in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
