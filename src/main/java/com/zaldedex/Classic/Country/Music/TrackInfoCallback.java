package com.zaldedex.Classic.Country.Music;

/**
 * Gets the tags that AssetInfoTask or RemoteTrackInfoTask read, on the main thread; null when the
 * file could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
