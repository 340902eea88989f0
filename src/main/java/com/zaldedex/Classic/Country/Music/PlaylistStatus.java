package com.zaldedex.Classic.Country.Music;

/**
 * Where a station's playlist manager stands with its playlist: loading it from its file,
 * expanding it from the station's resources, or saving it.
 */
public enum PlaylistStatus {
	/**
	 * Other classes parse these names with valueOf from broadcast strings, so renaming a constant
	 * breaks them.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
