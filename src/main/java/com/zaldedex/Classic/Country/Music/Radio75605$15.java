/*
 * Callback for a StreamInfoTask run for one AudioItem: a result goes to Radio75605.showTrackInfo
 * with that item, and on error codes -3 or -1 the string is kept in lastBadHtml.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75605$15 implements StreamInfoTask.ResultListener
{
  final Radio75605 radio;
  final AudioItem item;
  
  Radio75605$15(Radio75605 activity, AudioItem radioItem)
  {
    radio = activity;
    item = radioItem;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    Radio75605.showTrackInfo(radio, item, result);
  }
  @Override
  public final void onError(String str, int i)
  {
    if ((i == -3) || (i == -1))
      radio.lastBadHtml = str;
  }
}
