package com.zaldedex.Classic.Country.Music;

/**
 * The CancelHandle of one load, save or download.
 */
public class DownloadMonitor implements CancelHandle
{
	/**
	 * Volatile, so a cancel from another thread is seen at the worker's next check.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
