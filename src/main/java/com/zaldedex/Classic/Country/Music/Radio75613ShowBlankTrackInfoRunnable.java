/*
 * Writes only the AudioItem's title and description into Radio75613's mTrackInfo fields, blanks
 * the others, sets mShowingTrackInfo, and moves from dialog 3 to dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75613ShowBlankTrackInfoRunnable
    implements Runnable {

  final Radio75613 owner;
  final AudioItem item;
  
  Radio75613ShowBlankTrackInfoRunnable(Radio75613 main, AudioItem audioItem) {
    owner = main;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio75613.clearPendingTrackInfoItem(owner);
    Radio75613.clearTrackInfoTask(owner);
    owner.mTrackInfoTitle = item.title;
    owner.mTrackInfoArtist = "";
    owner.mTrackInfoAlbum = "";
    owner.mTrackInfoYear = "";
    owner.mTrackInfoShoutcast = "";
    owner.mTrackInfoDescription = item.description;
    Radio75613.resetTrackInfoScroll(owner);
    owner.mShowingTrackInfo = true;
    owner.showDialog(2);
  }
}
