package com.zaldedex.Classic.Country.Music;

/**
 * Forwards stream lookup results to the activity for one item.
 */
final class Radio75591TrackInfoResultListener implements StreamInfoTask.ResultListener
{
  final Radio75591 activity;

  final AudioItem item;

  Radio75591TrackInfoResultListener(Radio75591 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // A successful result is handed on together with the item this listener was created for, so
    // the dialog shows that item's title.
    Radio75591.showTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update the stored bad address. Every other code is ignored.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = message;
  }
}
