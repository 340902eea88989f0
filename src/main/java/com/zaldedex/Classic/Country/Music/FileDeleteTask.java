package com.zaldedex.Classic.Country.Music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; false when the file is missing or cannot be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Runs on the main thread, after doInBackground.
		callback.onDeleted(success);
	}
}
