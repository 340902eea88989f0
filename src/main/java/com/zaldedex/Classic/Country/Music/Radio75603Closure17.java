package com.zaldedex.Classic.Country.Music;

final class Radio75603Closure17
	implements Runnable
{

	Radio75603Closure17(Radio75603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows track info using only the item's own title and description, with all lookup fields
		// empty.
		radio.removeDialog(3);
		Radio75603.access$5200(radio);
		Radio75603.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75603.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio75603 radio;
	private final AudioItem item;
}
