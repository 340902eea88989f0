package com.zaldedex.Classic.Country.Music;

/**
 * A live stream server's status, as its status page gives it: listeners now, the stream's status
 * (0 offline, anything else online), peak and maximum listeners, unique listeners, the bitrate in
 * kbit/s and the title playing.
 */
public class LoadResult
{
	/**
	 * Built once, so every empty() call returns this instance. Compare against empty() with ==,
	 * not by field values; a real status may also be all zeros.
	 */
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String streamTitle;

	LoadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String streamTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * The one shared "no status" result, which the stations tell apart by identity.
	 */
	public static LoadResult empty()
	{
		return EMPTY;
	}

	/**
	 * The title playing, never null.
	 */
	public String getStreamTitle()
	{
		return streamTitle;
	}
}
