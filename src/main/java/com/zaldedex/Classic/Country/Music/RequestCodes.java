package com.zaldedex.Classic.Country.Music;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that two pending
 * requests never replace one another.
 */
public class RequestCodes
{
	private static int nextCode = 1;

	/**
	 * Synchronized so concurrent callers never share a code; numbering restarts at 1 in each
	 * process.
	 */
	public static synchronized int next()
	{
		return nextCode++;
	}
}
