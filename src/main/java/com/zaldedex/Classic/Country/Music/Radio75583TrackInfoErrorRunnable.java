/*
 * Removes dialog 3 and shows a long failure toast, using the owner as context.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75583TrackInfoErrorRunnable implements Runnable
{
	final Radio75583 owner;

   Radio75583TrackInfoErrorRunnable(Radio75583 radio)
   {
      owner = radio;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
