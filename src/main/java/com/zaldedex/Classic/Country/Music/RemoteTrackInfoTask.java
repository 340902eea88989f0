package com.zaldedex.Classic.Country.Music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. The callback gets them on the main thread, or null when the
 * file cannot be read; a cancelled task reports nothing.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public RemoteTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header-map overload is the one that accepts network URLs.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			// TrackInfo must copy every tag now, because the retriever is released in finally.
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
