package com.zaldedex.Classic.Country.Music;

final class Radio75580Closure17 implements Runnable {
	
	final Radio75580 radio;
	final AudioItem item;
	
	Radio75580Closure17(Radio75580 radio75580ref, AudioItem audioitemref) {
		radio = radio75580ref; item = audioitemref;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		
		Radio75580.access$5200(radio);
		Radio75580.access$5400(radio);
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio75580.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
