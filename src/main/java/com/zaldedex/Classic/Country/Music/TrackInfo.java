package com.zaldedex.Classic.Country.Music;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file, as the track info dialog shows them. A tag the file lacks is null.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
