package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75601$18 implements Runnable
{
	final Radio75601 radio;

	Radio75601$18(Radio75601 radio)
	{
		this.radio = radio;
	}

	// removes the progress dialog and reports that no track info was found
    @Override
    public final void run()
    {
        // Clears dialog 3 and shows a long toast in place of the track info dialog.
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
