package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared folder of
 * that kind on external storage, enters the copy in the MediaStore and makes it the default sound
 * of the kind. It answers with a local RINGTONE_SET broadcast, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless the default is actually set, so a missing item or any failure reports
		// ERROR.
		String result = BROADCAST_ERROR;
		if (item != null) {
			try {
				File file = copyToStorage(item, folder, type);
				Uri uri = addToMediaStore(file, item.title, type);
				// insert can return null; the copy then stays on storage but ERROR is sent.
				if (uri != null) {
					// Throws SecurityException when the app may not write system settings; it is
					// caught below.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = BROADCAST_RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Exactly one broadcast is sent for every intent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * Copies the track (an asset of the playlist's folder, or a file at its address) into the
	 * shared Ringtones, Notifications or Alarms folder, under the track's own file name.
	 */
	private File copyToStorage(AudioItem item, String folder, int type) throws IOException
	{
		String dirName = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
		}
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// Named after the address's last segment, e.g. "songs/track.mp3" gives "track.mp3"; an
		// existing file of that name is overwritten.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		InputStream in;
		// Assets are opened under the playlist folder when one is set, e.g. "country" plus "a.mp3"
		// opens "country/a.mp3".
		if (item.isAsset()) {
			in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		// Nested finally blocks close out before in, and still close in if the output file cannot
		// be opened.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Enters the file in the MediaStore as a sound of the given kind, replacing an earlier entry
	 * for the same file, and returns its content address.
	 */
	private Uri addToMediaStore(File file, String title, int type)
	{
		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Exactly one kind flag is true for each of the three known types.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removing rows for the same path first stops repeated settings from adding duplicate
		// entries.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
		return resolver.insert(table, values);
	}
}
