/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * Radio75605 activity.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75605$18 implements Runnable
{ final Radio75605 radio;

  Radio75605$18(Radio75605 activity)
  {
    radio = activity;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
