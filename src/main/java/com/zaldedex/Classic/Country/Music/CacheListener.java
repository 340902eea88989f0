package com.zaldedex.Classic.Country.Music;

/**
 * The role of the audio cache as the stations hold it (AudioCacheService is one).
 */
public interface CacheListener
{
	/**
	 * Told each time a cache entry's state is set.
	 */
	interface AudioCacheListener
	{
		/**
		 * key is the entry's fileName, its key in the cache map.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
