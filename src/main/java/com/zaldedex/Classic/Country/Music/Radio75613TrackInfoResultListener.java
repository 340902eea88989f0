package com.zaldedex.Classic.Country.Music;

/**
 * Forwards stream info results for one item to its owner activity.
 */
final class Radio75613TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio75613 owner;
	final AudioItem item;

	Radio75613TrackInfoResultListener(Radio75613 Main, AudioItem audioitem)
	{
		owner = Main;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		Radio75613.showTrackInfo(owner, item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only failure codes -3 and -1 keep the returned text as the last bad HTML. Other codes
		// are ignored.
		if(i == -3 || i == -1)
			owner.mBadHtml = s;
	}
}
