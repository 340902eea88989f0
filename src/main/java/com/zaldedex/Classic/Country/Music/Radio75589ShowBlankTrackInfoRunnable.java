/*
 * Runnable that swaps dialog 3 for dialog 2 on the Radio75589 activity when only the item's own
 * data is available. It clears the activity's pending item and task reference, keeps the item's
 * title and description, and blanks every other track-info field. It then resets the stored scroll
 * offset and sets showingTrackInfo, all before showDialog(2) is called.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75589ShowBlankTrackInfoRunnable implements Runnable {
                    final Radio75589 radio;
                    final AudioItem item;
    
                    Radio75589ShowBlankTrackInfoRunnable(Radio75589 activity, AudioItem track) {
                        radio = activity; item = track;
                    }
                    
                    @Override
                    public final void run() {
                        radio.removeDialog(3);
                        Radio75589.clearPendingTrackInfoItem(radio);
                        // Unlike the callback path, clearTrackInfoTask runs here before the fields are
                        // set, not after resetTrackInfoScroll.
                        Radio75589.clearTrackInfoTask(radio);
                        
                        radio.trackInfoTitle = item.title;
                        // Empty strings rather than null, so no artist, album, year or status text
                        // from an earlier track survives into this dialog.
                        radio.trackInfoArtist = "";
                        radio.trackInfoAlbum = "";
                        radio.trackInfoYear = "";
                        radio.trackInfoShoutcast = "";
                        radio.trackInfoDescription = item.description;
                        
                        Radio75589.resetTrackInfoScroll(radio);
                        radio.showingTrackInfo = true;
                        radio.showDialog(2);
                    }
                }
