package com.zaldedex.Classic.Country.Music;

final class Radio75569Closure17 implements Runnable
{
	
	final Radio75569 radio;
	final AudioItem item;
	
	Radio75569Closure17(Radio75569 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		// Fallback when no track info is available: shows the same dialog as with a result, filled
		// only from the item.
		radio.removeDialog(3);
		Radio75569.access$5200(radio);
		Radio75569.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75569.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
