package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one station and where playback stands in them: the current index, and the order
 * that next and previous follow under the shuffle and repeat modes. Playlists are made by a
 * PlaylistExpander and kept in a file by a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * When the playlist files among the tracks are replaced by their entries.
	 */
	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/** The asset path the playlist was made from; two playlists with the same id are the same. */
	public String id = "";
	public String name = "";
	public String description = "";
	public String author = "";
	public String artwork = "";
	public String copyright = "";
	public String category = "";
	public String website = "";
	/** What an expansion gives a track whose file, title, description or type entry is empty. */
	public String defaultFile = "";
	public String defaultTitle = "";
	public String defaultDescription = "";
	public AudioItem.TrackType defaultTrackType = AudioItem.TrackType.AUDIO_FILE;
	/** The asset folder that the asset tracks are in. */
	public String folder = "";
	/** The activity that shows this playlist. */
	public String ownerClassName = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items;
	/**
	 * -1 when no track is selected; setCurrentIndex never stores an index out of range.
	 */
	private int currentIndex = -1;

	/** The play order under shuffle, a permutation of the indexes; null when it is to be drawn again. */
	private int[] shuffleOrder;

	private static Random random;

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	/**
	 * Makes the random source that the shuffle orders are drawn from, once.
	 */
	public static synchronized void ensureInitialized()
	{
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Whether a station's tracks hold a playlist file (a .pls or .m3u address of a live stream)
	 * that an expansion replaces by the streams it lists.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (isPlaylistFile(files[i], AudioItem.TrackType.fromString(entry(types, i)))) return true;
		}
		return false;
	}

	private static boolean isPlaylistFile(String file, AudioItem.TrackType type)
	{
		// Lower-cased so that .PLS and .M3U match as well.
		String lower = file.toLowerCase();
		return type.isLiveStream() && (lower.endsWith(".pls") || lower.endsWith(".m3u"));
	}

	private static String or(String value, String fallback)
	{
		return value.length() > 0 ? value : fallback;
	}

	private static String entry(String[] array, int i)
	{
		// Missing arrays and entries read as "", so the other arrays may be shorter than the files
		// array.
		return (array != null && i < array.length) ? array[i] : "";
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Selects a track. Under shuffle the next tracks are drawn again, starting from this one.
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
		// next and previous move the index without clearing the order, so the order holds while
		// stepping through it; a jump draws a new one.
		shuffleOrder = null;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * Whether both are the same station's playlist, whatever their tracks.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id.equals(other.id);
	}

	/**
	 * Whether the other is the same playlist with the same tracks in the same order.
	 */
	public boolean matches(Object other)
	{
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) return false;
		List<AudioItem> otherItems = ((Playlist) other).items;
		if (otherItems.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(otherItems.get(i))) return false;
		}
		return true;
	}

	/**
	 * The play order: the indexes in turn, or under shuffle a random order that starts with the
	 * current track, drawn again when the mode or the tracks change.
	 */
	private int[] order()
	{
		int count = items.size();
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			shuffleOrder = null;
			int[] order = new int[count];
			for (int i = 0; i < count; i++) order[i] = i;
			return order;
		}
		// A change in the track count also draws again, because the old order would miss or exceed
		// indexes.
		if (shuffleOrder == null || shuffleOrder.length != count) {
			ensureInitialized();
			List<Integer> rest = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				// With no current track (-1) every index is shuffled. Example: 4 tracks, current
				// 2: the rest [0, 1, 3] may shuffle to [3, 0, 1], giving the order [2, 3, 0, 1].
				if (i != currentIndex) rest.add(i);
			}
			Collections.shuffle(rest, random);
			if (isValidIndex(currentIndex)) rest.add(0, currentIndex);
			shuffleOrder = new int[count];
			for (int i = 0; i < count; i++) shuffleOrder[i] = rest.get(i);
		}
		return shuffleOrder;
	}

	private int positionInOrder(int[] order)
	{
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) return i;
		}
		return -1;
	}

	/**
	 * Moves to the track after the current one in the play order. A track that ended is played
	 * again under repeat one track; past the end the order starts over under repeat all.
	 *
	 * @return the new current index, or -1 when the end was reached (the index stays).
	 */
	public int next(AdvanceReason reason)
	{
		if (items.isEmpty()) return -1;
		// Only a track that ended repeats; a manual next under repeat one track still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] order = order();
		// A current index not found in the order (-1) gives position 0, the first track of the
		// order.
		int position = positionInOrder(order) + 1;
		// Example: order [2, 3, 0, 1] with current 1 at position 3; position 4 equals the length,
		// so it wraps to 0 (track 2) under repeat all and ends otherwise.
		if (position == order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/**
	 * Moves to the track before the current one in the play order; before the first track the
	 * order goes round to the last under repeat all.
	 *
	 * @return the new current index, or -1 when the start was reached (the index stays).
	 */
	public int previous()
	{
		if (items.isEmpty()) return -1;
		int[] order = order();
		int position = positionInOrder(order) - 1;
		if (position < 0) {
			// With no current track the position is -2, and it does not wrap even under repeat
			// all.
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) return -1;
			position = order.length - 1;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/**
	 * Builds a playlist from a station's resource arrays, or from the arrays with their playlist
	 * files replaced by the streams that these list.
	 */
	public static class PlaylistExpander {
		/** The station's asset path; it becomes the playlist's id, and its folder the asset folder. */
		public String path = "";
		public String name = "";
		public String description = "";
		public String author = "";
		public String artwork = "";
		public String copyright = "";
		public String category = "";
		public String website = "";
		public String defaultFile = "";
		public String defaultTitle = "";
		public String defaultDescription = "";
		public AudioItem.TrackType defaultTrackType = AudioItem.TrackType.AUDIO_FILE;
		/** The index that the built playlist's current track gets. */
		public int currentIndex = -1;
		public String ownerClassName = "";
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** The tracks so far; a manager may start them with a playlist's tracks, then merge. */
		List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context)
		{
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name)
		{
			this.path = id;
			this.name = name;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * Stops an expansion from another thread; the tracks added so far stay.
		 */
		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * Adds the tracks of the resource arrays as they are.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
						AudioItem.TrackType.fromString(entry(types, i))));
			}
			return this;
		}

		/**
		 * Adds the tracks, each playlist file replaced by the streams it lists (read from its
		 * server); one that cannot be read stays as it is. Runs on the caller's thread.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = PlaylistLoader.LoaderState.RUNNING;
			// Cancelling is checked between files: a file being read is finished, and the tracks
			// added so far stay.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// Empty entries take the expander's defaults.
				String file = files[i].length() > 0 ? files[i] : defaultFile;
				AudioItem.TrackType type = entry(trackTypes, i).length() > 0 ?
						AudioItem.TrackType.fromString(entry(trackTypes, i)) : defaultTrackType;
				List<String[]> entries = null;
				if (isPlaylistFile(file, type)) {
					try {
						entries = readPlaylistFile(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A file that could not be read, or that listed nothing, stays as one track with
				// the arrays' title.
				if (entries == null || entries.isEmpty()) {
					entries = Collections.singletonList(new String[]{ file, null });
				}
				for (String[] e : entries) {
					// A title from the playlist file wins over the arrays' title and the default
					// title.
					items.add(new AudioItem(e[1] != null ? e[1] : or(entry(titles, i), defaultTitle), e[0],
							or(entry(descriptions, i), defaultDescription), type));
				}
			}
			// A cancelled expansion stays CANCELLED and never becomes DONE.
			if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/**
		 * Expands the tracks after the ones the expander holds already (a playlist's tracks that a
		 * manager put in items), on a copy of them, so the playlist they came from stays as it is.
		 */
		public PlaylistExpander merge(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			items = new ArrayList<AudioItem>(items);
			return expand(files, titles, descriptions, trackTypes);
		}

		/**
		 * Reads a .pls or .m3u file: its addresses, each with its title or null.
		 */
		private static List<String[]> readPlaylistFile(String address) throws IOException
		{
			List<String[]> entries = new ArrayList<String[]>();
			String title = null;
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// m3u: an #EXTINF line holds the title after its first comma, and the title
					// goes with the next address line. Example: "#EXTINF:-1,Live" then an address
					// line gives that address the title "Live".
					if (line.startsWith("#EXTINF:") && line.contains(",")) {
						title = line.substring(line.indexOf(',') + 1);
					} else if (line.startsWith("File") && line.contains("=")) {
						entries.add(new String[]{ line.substring(line.indexOf('=') + 1), null });
					} else if (line.startsWith("Title") && line.contains("=") && !entries.isEmpty()) {
						entries.get(entries.size() - 1)[1] = line.substring(line.indexOf('=') + 1);
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						entries.add(new String[]{ line, title });
						title = null;
					}
				}
			} finally {
				// The connection is closed whether the read succeeds or throws.
				connection.disconnect();
			}
			return entries;
		}

		public Playlist build()
		{
			// A copy, so later changes to the expander's tracks leave the built playlist as it is.
			Playlist pl = new Playlist(new ArrayList<AudioItem>(items));
			pl.id = path;
			// Example: the path "a/b/list" gives the folder "a/b"; a path without "/" gives "".
			pl.folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
			pl.name = name;
			pl.description = description;
			pl.author = author;
			pl.artwork = artwork;
			pl.copyright = copyright;
			pl.category = category;
			pl.website = website;
			pl.defaultFile = defaultFile;
			pl.defaultTitle = defaultTitle;
			pl.defaultDescription = defaultDescription;
			pl.defaultTrackType = defaultTrackType;
			// setCurrentIndex turns an index out of range into -1.
			pl.setCurrentIndex(currentIndex);
			pl.ownerClassName = ownerClassName;
			pl.expandMode = expandMode;
			pl.shuffleMode = shuffleMode;
			pl.repeatMode = repeatMode;
			return pl;
		}
	}

	/**
	 * Keeps a playlist in a file of the app's files folder: a header line with the time it was
	 * saved, then the playlist, both in JSON. load reads only the header, so that the age can be
	 * checked before the playlist is read.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private String filename;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the header of the file: the time it was saved.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			this.filename = filename;
			BufferedReader reader = open(context, filename);
			try {
				// An empty file gives a null line. String.valueOf turns it into "null", which
				// JSONObject rejects with a JSONException, so the load fails with an IOException
				// instead of a NullPointerException.
				timestamp = new JSONObject(String.valueOf(reader.readLine())).getLong("timestamp");
				finish();
			} catch (JSONException e) {
				throw failed(e);
			} finally {
				reader.close();
			}
		}

		/**
		 * Reads the playlist of the file whose header load has read.
		 */
		public Playlist getPlaylist(Context context) throws IOException
		{
			state = LoaderState.RUNNING;
			// Uses the filename that load set, so load must be called first.
			BufferedReader reader = open(context, filename);
			try {
				// Skips the header line.
				reader.readLine();
				StringBuilder text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) text.append(line);
				// The lines are joined without separators; save writes the playlist as one line.
				playlist = fromJson(new JSONObject(text.toString()));
				finish();
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				throw failed(e);
			} finally {
				reader.close();
			}
		}

		/**
		 * Writes the playlist with the current time as its header.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				JSONObject header = new JSONObject().put("timestamp", System.currentTimeMillis());
				// The header and the playlist each end in a newline, and load reads only the first
				// line.
				out.write((header.toString() + "\n" + toJson(playlist).toString() + "\n").getBytes("UTF-8"));
				finish();
			} catch (JSONException e) {
				throw failed(e);
			} finally {
				out.close();
			}
		}

		private BufferedReader open(Context context, String filename) throws IOException
		{
			try {
				InputStream in = context.openFileInput(filename);
				return new BufferedReader(new InputStreamReader(in, "UTF-8"));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		private void finish()
		{
			// Only a running job moves on, so a CANCELLED set meanwhile from another thread is
			// kept.
			if (state == LoaderState.RUNNING) state = LoaderState.DONE;
		}

		private IOException failed(Exception cause)
		{
			if (state == LoaderState.RUNNING) state = LoaderState.FAILED;
			// Every failure leaves as an IOException, the one exception the callers declare.
			return cause instanceof IOException ? (IOException) cause : new IOException(cause);
		}

		private static JSONObject toJson(Playlist pl) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : pl.items) {
				items.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("album", item.album)
						.put("artist", item.artist).put("year", item.year).put("description", item.description)
						.put("type", item.type.name()));
			}
			return new JSONObject().put("id", pl.id).put("name", pl.name).put("description", pl.description)
					.put("author", pl.author).put("category", pl.category).put("website", pl.website)
					.put("folder", pl.folder).put("ownerClassName", pl.ownerClassName)
					.put("shuffleMode", pl.shuffleMode.name()).put("repeatMode", pl.repeatMode.name())
					.put("expandMode", pl.expandMode.name()).put("currentIndex", pl.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("title"), o.getString("uri"), o.getString("description"),
						AudioItem.TrackType.valueOf(o.getString("type")));
				item.album = o.getString("album");
				item.artist = o.getString("artist");
				item.year = o.getString("year");
				items.add(item);
			}
			Playlist pl = new Playlist(items);
			pl.id = json.getString("id");
			pl.name = json.getString("name");
			pl.description = json.getString("description");
			pl.author = json.getString("author");
			pl.category = json.getString("category");
			pl.website = json.getString("website");
			pl.folder = json.getString("folder");
			pl.ownerClassName = json.getString("ownerClassName");
			pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			pl.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			// An index in the file that is out of range becomes -1.
			pl.setCurrentIndex(json.getInt("currentIndex"));
			return pl;
		}
	}
}
