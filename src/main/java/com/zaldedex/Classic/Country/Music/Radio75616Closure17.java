package com.zaldedex.Classic.Country.Music;

/**
 * Shows dialog 2 with only the item's title and description, with the other track info fields
 * cleared to empty strings.
 */
final class Radio75616Closure17 implements Runnable
{
	final Radio75616 owner;
	final AudioItem item;

	Radio75616Closure17(Radio75616 paramRadio75616, AudioItem paramAudioItem)
	{
        owner = paramRadio75616;
        item = paramAudioItem;
    }

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Radio75616.access$5200(this.owner);
		Radio75616.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio75616.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
