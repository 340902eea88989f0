/*
 * TrackInfoCallback that turns a finished track-info lookup into dialog 2 on the Radio75589
 * activity. It closes dialog 3 and drops the pending item. It copies artist, album and year from
 * the result when one is given, and always takes title and description from the AudioItem it was
 * built with. Then it resets the scroll offset, sets showingTrackInfo, clears the task reference
 * and opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75589ShowTrackInfoCallback implements TrackInfoCallback {
                    final Radio75589 radio;
                    final AudioItem item;
                    
                    Radio75589ShowTrackInfoCallback(Radio75589 activity, AudioItem track) {
                        radio = activity; 
                        item = track;
                    }

                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        radio.removeDialog(3);
                        Radio75589.clearPendingTrackInfoItem(radio);
                        
                        radio.trackInfoTitle = item.title;
                        // A null result still opens the dialog; the three fetched fields simply
                        // become empty strings.
                        if (info != null) {
                            radio.trackInfoArtist = info.artist;
                            radio.trackInfoAlbum = info.album;
                            radio.trackInfoYear = info.year;
                            
                        } else {
                            radio.trackInfoArtist = "";
                            radio.trackInfoAlbum = "";
                            radio.trackInfoYear = "";
                        }
                        radio.trackInfoShoutcast = "";
                        radio.trackInfoDescription = item.description;
                        
                        Radio75589.resetTrackInfoScroll(radio);
                        radio.showingTrackInfo = true;
                        
                        Radio75589.clearTrackInfoTask(radio);
                        radio.showDialog(2);
    
                    }
                }
