/*
 * Registers Media as the provider for the MediaStore authority, so the service's insert lands in a
 * static row and gets id 1. Each run sends one intent to SetRingtoneService by calling
 * onHandleIntent directly, idles the main looper so the local broadcast arrives, and records its
 * action. The first run passes a real four-byte file from the cache directory; the second passes a
 * file URI that does not exist. The test then checks the copy's bytes, the system alarm URI, the
 * inserted row, and the two answers in order.
 */
package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService copies a track to the shared Alarms folder, enters it in the MediaStore (a
 * stand-in provider plays the system's part), makes it the alarm sound and answers RINGTONE_SET;
 * a track it cannot read gets ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Collects answers from both runs, in the order they arrive.
	 */
	private final List<String> answers = new ArrayList<>();

	public static class Media extends ContentProvider
	{
		/**
		 * Static because Robolectric creates the provider instance; it holds the values of the
		 * latest insert for the test to read.
		 */
		static ContentValues row;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		/**
		 * Answers from the stored row, so this works only after an insert.
		 */
		@Override public String getType(Uri uri) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		/**
		 * Every insert gets id 1, which is why the alarm URI must end in "/1".
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 1); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void setsTrackAsAlarmSound() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Routes content-resolver calls for the MediaStore authority to Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		byte[] sound = { 1, 2, 3, 4 };
		File track = new File(context.getCacheDir(), "song.mp3");
		FileOutputStream out = new FileOutputStream(track);
		out.write(sound);
		out.close();

		run(new AudioItem("Song", Uri.fromFile(track).toString(), "", AudioItem.TrackType.AUDIO_FILE));
		// This file cannot be read, so the expected answer is ERROR.
		run(new AudioItem("Gone", "file:///no/such/file.mp3", "", AudioItem.TrackType.AUDIO_FILE));

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");
		assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		// EXTERNAL_CONTENT_URI plus the id 1 that Media.insert returned.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", alarm.toString());
		assertEquals(copy.getAbsolutePath(), Media.row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(Media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// Exactly one answer per run, first the success and then the error.
		assertEquals(2, answers.size());
		assertEquals("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET", answers.get(0));
		assertEquals("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR", answers.get(1));
	}

	private void run(AudioItem item)
	{
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent)
			{
				answers.add(intent.getAction());
			}
		};
		// Registered per run and removed at the end, so a second run does not add a duplicate
		// receiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", "");
		intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		// Calling onHandleIntent directly runs the work synchronously, without the service's
		// worker thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Delivers the queued local broadcast to the receiver before it is unregistered.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
}
