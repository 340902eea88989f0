/*
 * Runnable that reports a failed track-info request on the Radio75589 activity: it removes dialog
 * 3 first, then shows a long toast with the unable_to_get_track_info message.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75589TrackInfoErrorRunnable implements Runnable {
                    final Radio75589 radio;
    
                    Radio75589TrackInfoErrorRunnable(Radio75589 activity) {
                        radio = activity;
                    }
    
                    @Override
                    public final void run() {
                        radio.removeDialog(3);
                        Toast.makeText(radio, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                }
