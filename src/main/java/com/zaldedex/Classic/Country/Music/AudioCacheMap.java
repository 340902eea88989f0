package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries by source URI. It is saved as a small JSON file in the app's private
 * file area (one object per entry under its URI); the downloaded audio lives in directory. The
 * loader, saver and updater services read and write it on their own threads, hence the concurrent
 * map.
 */
public class AudioCacheMap
{
	public interface AudioCacheMapListener
	{
		void onDeleteResult(String key, String filename, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Where downloads are put; AudioCacheService sets it to the app's files/cache folder.
	 */
	static String directory = "";

	AudioCacheMapListener listener;
	CacheListener.AudioCacheListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap()
	{
	}

	public AudioCacheMap(AudioCacheMapListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The entry for key, made when there is none yet.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key reads as CacheItem.empty(), not null, and nothing is added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.CacheState status)
	{
		item(key).state = status;
		if (statusListener != null) {
			// Only state changes notify statusListener. The other setters change the entry
			// silently.
			statusListener.onStatusChanged(key, status);
		}
	}

	public boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	public void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	public String getPath(String key)
	{
		return getItem(key).cachePath;
	}

	public void setPath(String key, String path)
	{
		item(key).cachePath = path;
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * A new file path in directory for the download of key, named after the URI's last segment.
	 */
	public String createPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		// The millisecond prefix keeps repeat downloads of one URI apart, e.g. "12345_song.mp3". A
		// URI with no path segment gets the name "audio".
		return new File(directory, System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getPath();
	}

	/**
	 * Takes other's entries over this map's. Where both kept a copy at different paths, other's
	 * is kept and this map's file is deleted, the result going to listener; where only this map
	 * has one, it stays.
	 */
	public void merge(AudioCacheMap other)
	{
		for (CacheItem theirs : other.items.values()) {
			// Entries are keyed by each item's fileName, so other's entry replaces this map's
			// outright.
			CacheItem mine = items.put(theirs.fileName, theirs);
			if (mine != null && mine.cached && !mine.cachePath.equals(theirs.cachePath)) {
				if (theirs.cachePath.length() > 0) {
					// The delete runs in the background, and listener hears the result later.
					deleteFile(mine.fileName, mine.cachePath);
				} else {
					// Other has no copy of its own, so it takes over this map's file instead of
					// losing track of it.
					theirs.cachePath = mine.cachePath;
					theirs.cached = true;
				}
			}
		}
	}

	private void deleteFile(final String key, final String path)
	{
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onDeleted(boolean success)
			{
				if (listener != null) {
					listener.onDeleteResult(key, path, success);
				}
			}
		}).execute(path);
	}

	/**
	 * Writes the map to filename in the app's file area; a cancel before the write leaves the file
	 * as it was.
	 */
	public void save(Context context, String filename, CancelHandle cancelHandle) throws IOException
	{
		JSONObject json = new JSONObject();
		try {
			for (CacheItem item : items.values()) {
				// Returning before openFileOutput leaves the saved file untouched.
				if (cancelHandle.isCancelled()) {
					return;
				}
				json.put(item.fileName, new JSONObject().put("path", item.cachePath).put("cached", item.cached)
						.put("state", item.state.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			// JSON problems are reported as IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the whole file rather than appending.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Adds the entries saved in filename; throws FileNotFoundException when there is no such file.
	 * A cancel stops it part-way.
	 */
	public void load(Context context, String filename, CancelHandle cancelHandle) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole file is read into memory first and only then parsed.
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			// On cancel, entries already read stay in the map.
			while (keys.hasNext() && !cancelHandle.isCancelled()) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = item(key);
				item.cachePath = entry.getString("path");
				item.cached = entry.getBoolean("cached");
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing field is reported as IOException.
			throw new IOException(e);
		}
	}
}
