package com.zaldedex.Classic.Country.Music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup that a station runs in the background for one item, and keeps so that it can
 * cancel it: the tags of a track file (AssetInfoTask, RemoteTrackInfoTask) or the status of a live
 * stream's server (StreamInfoTask).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * release() can throw IOException; it is only logged, so a failed release never ends the task.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
