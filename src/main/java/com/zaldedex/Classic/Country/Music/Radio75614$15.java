package com.zaldedex.Classic.Country.Music;

/** Receives stream info results and errors. */
final
class Radio75614$15 implements StreamInfoTask.ResultListener {
	final private Radio75614 owner;
	final private AudioItem item;
	
	Radio75614$15(final Radio75614 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		owner.loadTrackInfo(item, result);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zaldedex.Classic.Country.Music.StreamInfoTask.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message.
		if ((errorCode == -3) ||
		(errorCode == -1))
		{
			owner.lastBadHtml = errorMessage;
		}
	}
}
