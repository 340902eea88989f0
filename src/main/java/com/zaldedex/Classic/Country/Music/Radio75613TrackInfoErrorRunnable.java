/*
 * Removes dialog 3 from the Radio75613 instance and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75613TrackInfoErrorRunnable
implements Runnable {

  final Radio75613 owner;

  Radio75613TrackInfoErrorRunnable(Radio75613 main) {
    owner = main;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
