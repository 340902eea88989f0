/*
 * Sends a stream lookup result for one AudioItem to Radio75613.showTrackInfo. On an error with
 * status -3 or -1 it keeps the string in mBadHtml; other statuses do nothing.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75613TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio75613 owner;
	final AudioItem item;

	Radio75613TrackInfoResultListener(Radio75613 main, AudioItem audioItem)
	{
		owner = main;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Radio75613.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String streamUri, int status)
	{
		if(status == -3 || status == -1)
			owner.mBadHtml = streamUri;
	}
}
