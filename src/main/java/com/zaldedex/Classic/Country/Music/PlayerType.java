package com.zaldedex.Classic.Country.Music;

/**
 * How the stations play their tracks.
 */
public enum PlayerType {
	/**
	 * The only value, so every station plays its tracks as streams.
	 */
	STREAM
}
