package com.zaldedex.Classic.Country.Music;

/**
 * Shows the track info dialog with only the item's title and description, without any lookup
 * result.
 */
final class Radio75613Closure17
    implements Runnable {

  final Radio75613 owner;
  final AudioItem item;
  
  Radio75613Closure17(Radio75613 main, AudioItem audioItem) {
    owner = main;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio75613.access$5200(owner);
    Radio75613.access$5400(owner);
    owner.mTrackInfoTitle = item.title;
    owner.mTrackInfoArtist = "";
    owner.mTrackInfoAlbum = "";
    owner.mTrackInfoYear = "";
    owner.mTrackInfoShoutcast = "";
    owner.mTrackInfoDescription = item.description;
    Radio75613.access$5000(owner);
    owner.mShowingTrackInfo = true;
    owner.showDialog(2);
  }
}
