package com.zaldedex.Classic.Country.Music;

/**
 * Lets one thread ask a load, save or download running on another to stop.
 */
public interface CancelHandle
{
	/**
	 * Only asks; the work stops when it next checks isCancelled.
	 */
	void cancel();

	boolean isCancelled();
}
