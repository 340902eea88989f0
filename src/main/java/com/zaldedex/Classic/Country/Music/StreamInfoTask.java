package com.zaldedex.Classic.Country.Music;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream server's status page, "/7.html" on the stream's host and port, whose body is
 * one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, title. The listener is called on the background thread, unless the task was cancelled:
 * onResult with the status, or, when there is none, onError with the stream address and a code
 * (-1 the page is not a status line, -2 the server could not be read, -3 the address is not a
 * URL), then onResult(null).
 */
public class StreamInfoTask extends TrackInfoTask<String, Void>
{
	public interface ResultListener
	{
		void onResult(LoadResult result);

		void onError(String html, int code);
	}

	/**
	 * The longest page read; the status line is far shorter.
	 */
	private static final int MAX_PAGE_CHARS = 4096;

	private final ResultListener listener;

	public StreamInfoTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... addresses)
	{
		LoadResult result = null;
		// Every path below sets the code, but it is used only when no status was parsed.
		int code;
		try {
			URLConnection connection = new URL(new URL(addresses[0]), "/7.html").openConnection();
			// A SHOUTcast server answers the page only to a browser; anyone else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				result = parse(read(in));
			} finally {
				in.close();
			}
			// Reached only after a full read, so a null result here means the text was not a
			// status line.
			code = -1;
		} catch (MalformedURLException e) {
			code = -3;
		} catch (IOException e) {
			code = -2;
		}
		// A cancelled task calls neither onError nor onResult.
		if (!isCancelled()) {
			if (result == null) {
				listener.onError(addresses[0], code);
			}
			listener.onResult(result);
		}
		return null;
	}

	private static String read(InputStream in) throws IOException
	{
		Reader reader = new InputStreamReader(in, "UTF-8");
		char[] page = new char[MAX_PAGE_CHARS];
		int length = 0;
		int count;
		// The cap ends the read even on a body that never ends, such as an audio stream.
		while (length < page.length && (count = reader.read(page, length, page.length - length)) != -1) {
			length += count;
		}
		return new String(page, 0, length);
	}

	/**
	 * The status in a page, or null when its text (without tags) is not the status line.
	 */
	static LoadResult parse(String page)
	{
		// Tags are stripped first because the line comes wrapped in HTML; the limit of 7 keeps
		// commas in the title: "5,1,9,100,4,128,A, B" gives title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
