// Stand-in for a station's stream server (SHOUTcast-like), on localhost: it streams a generated tone, serves playlist files and answers the status page from its own count of listeners.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Paths: /stream (a WAV stream, 8 kHz 8-bit mono, a 440 Hz tone paced at real time until the
 * listener hangs up), /stream.pls and /stream.m3u (playlists pointing at /stream) and /7.html (the
 * status page: current listeners, stream status, peak, max, unique listeners, bitrate, title).
 */
public class StreamServer
{
	/** The port that the stations' stream addresses point at. */
	public static final int PORT = 8765;
	public static final String TITLE = "Stand-in tone 440 Hz";
	public static final int MAX_LISTENERS = 32;
	private static final int SAMPLE_RATE = 8000;
	/** 8000 samples of 8 bits each second. */
	public static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
	/** A tenth of a second of audio, sent every tenth of a second. */
	private static final int CHUNK = SAMPLE_RATE / 10;

	private ServerSocket serverSocket;
	private int port;
	/** Open stream connections by listener address. */
	private final Map<Socket, InetAddress> listeners = new HashMap<Socket, InetAddress>();
	private int peakListeners;

	public synchronized void start(int port) throws IOException
	{
		this.port = port;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		final ServerSocket server = serverSocket;
		Thread acceptor = new Thread(new Runnable() {
			public void run()
			{
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						Thread worker = new Thread(new Runnable() {
							public void run()
							{
								serve(socket);
							}
						});
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "StreamServer:" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() throws IOException
	{
		serverSocket.close();
		for (Socket socket : listeners.keySet()) {
			socket.close();
		}
	}

	private void serve(Socket socket)
	{
		try {
			InputStream in = socket.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			String header;
			do {
				header = reader.readLine();
			} while (header != null && header.length() > 0);
			String path = requestLine == null ? "" : requestLine.split(" ")[1];
			OutputStream out = socket.getOutputStream();
			String streamUrl = "http://localhost:" + port + "/stream";
			if (path.equals("/stream")) {
				stream(socket, out);
			} else if (path.equals("/stream.pls")) {
				respond(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl +
						"\nTitle1=" + TITLE + "\nLength1=-1\nVersion=2\n");
			} else if (path.equals("/stream.m3u")) {
				respond(out, "200 OK", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + TITLE + "\n" + streamUrl + "\n");
			} else if (path.equals("/7.html")) {
				respond(out, "200 OK", "text/html", "<html><body>" + statusLine() + "</body></html>");
			} else {
				respond(out, "404 Not Found", "text/plain", "not found\n");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private synchronized String statusLine()
	{
		Set<InetAddress> unique = new HashSet<InetAddress>(listeners.values());
		// The stream status is always 1 here; a SHOUTcast server reports 0 while no source feeds
		// it.
		return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique.size() + "," +
				BITRATE_KBPS + "," + TITLE;
	}

	private static void respond(OutputStream out, String status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length +
				"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	/**
	 * Sends the WAV header, then a tenth of a second of tone every tenth of a second; waiting for
	 * the client's end-of-stream in between tells at once when it hangs up.
	 */
	private void stream(Socket socket, OutputStream out) throws IOException
	{
		synchronized (this) {
			if (serverSocket.isClosed() || listeners.size() >= MAX_LISTENERS) {
				respond(out, "503 Service Unavailable", "text/plain", "server full\n");
				return;
			}
			listeners.put(socket, socket.getInetAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + TITLE + "\r\nicy-br: " +
					BITRATE_KBPS + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(wavHeader());
			byte[] tone = new byte[SAMPLE_RATE];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (byte) (128 + 64 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
			}
			socket.setSoTimeout(1000 * CHUNK / SAMPLE_RATE);
			InputStream in = socket.getInputStream();
			for (int offset = 0; ; offset = (offset + CHUNK) % tone.length) {
				out.write(tone, offset, CHUNK);
				out.flush();
				try {
					if (in.read() == -1) {
						return;
					}
				} catch (SocketTimeoutException e) {
					// still listening
				}
			}
		} finally {
			synchronized (this) {
				listeners.remove(socket);
			}
		}
	}

	/**
	 * A PCM WAV header whose sizes are the largest possible, as a stream has no end.
	 */
	private static byte[] wavHeader()
	{
		int[] fields = { 0x46464952, -1, 0x45564157, 0x20746d66, 16, 1 | 1 << 16, SAMPLE_RATE, SAMPLE_RATE,
				1 | 8 << 16, 0x61746164, -1 };
		byte[] header = new byte[fields.length * 4];
		for (int i = 0; i < fields.length; i++) {
			for (int b = 0; b < 4; b++) {
				header[i * 4 + b] = (byte) (fields[i] >> (8 * b));
			}
		}
		return header;
	}
}
