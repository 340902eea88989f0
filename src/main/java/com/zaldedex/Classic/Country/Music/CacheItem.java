package com.zaldedex.Classic.Country.Music;

/**
 * One entry of an AudioCacheMap: the source it caches (fileName, also its key in the map), where
 * its downloaded copy lives, whether that copy is complete, and what is happening to it now.
 */
public class CacheItem
{
	/**
	 * NONE: nothing is going on; the cached flag tells whether a copy is kept.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * The source URI; AudioCacheService.getItemPath turns it into the local path.
	 */
	public String fileName;
	/**
	 * Empty until a local path is set for the entry.
	 */
	public String cachePath = "";
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * Package-private, so code outside this package gets a new item only through empty().
	 */
	CacheItem(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * An item with no source, for callers that need an entry when the map has none.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
