package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75568Closure18 implements Runnable {
	final Radio75568 radio;

    Radio75568Closure18(final Radio75568 host) {
        radio = host;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
		Toast toast = Toast.makeText(
                radio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG);
        toast.show();
	}
}
