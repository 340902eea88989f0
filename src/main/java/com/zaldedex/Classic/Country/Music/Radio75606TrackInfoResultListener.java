package com.zaldedex.Classic.Country.Music;

final class Radio75606TrackInfoResultListener implements StreamInfoTask.ResultListener {
final Radio75606 radio;
final AudioItem item;

Radio75606TrackInfoResultListener(Radio75606 radio75606, AudioItem audioitem) {
    super();
    radio = radio75606;
    item = audioitem;
}

/**
 * Hands the stream result back to the activity for the item this listener was created with.
 */
@Override
public final void onResult(LoadResult loadresult) {
    Radio75606.showTrackInfo(radio, item, loadresult);
}

@Override
public final void onError(String s, int i) {
    // only the -3 and -1 result codes keep the page
    if (i != -3 && i != -1) {
        return;
    }
    radio.lastBadHtml = s;
}
}
