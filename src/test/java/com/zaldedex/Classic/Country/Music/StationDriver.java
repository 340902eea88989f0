package com.zaldedex.Classic.Country.Music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for a station screen under Robolectric: binds the real AudioService and
 * AudioCacheService, hands every started service intent to the real service class, and lets the
 * device "play" each stream address of the stand-in server.
 */
class StationDriver
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	ActivityController<? extends Activity> controller;
	Activity activity;
	/** The actions of the service intents handed on, in order. */
	final List<String> handled = new ArrayList<String>();
	private int startId;

	StationDriver()
	{
		ShadowApplication shadowApp = shadowOf(app);
		// A bind intent that matches this one gets the real service's binder back.
		Intent audioIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, app,
				AudioService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioIntent,
				new ComponentName(app, AudioService.class), audio.onBind(audioIntent));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
		// The paths the stream server offers; the media player shadow fails any source not
		// registered.
		for (String path : new String[]{ "/stream", "/stream.pls", "/stream.m3u" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765" + path),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	/**
	 * Opens the station as the launcher does, and runs what it starts until its list is filled.
	 */
	Activity open(String stationClassName) throws Exception
	{
		Intent intent = new Intent().setClassName(app, stationClassName);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(stationClassName);
		// setup() runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(cls, intent).setup();
		activity = controller.get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return list().getAdapter() != null && list().getAdapter().getItemCount() > 0;
			}
		});
		return activity;
	}

	RecyclerView list()
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Laid out on every call so rows added since exist as children.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	/**
	 * Hands each started service intent to its real service, and idles the main looper, until the
	 * condition holds (at most 10 s).
	 */
	void waitFor(Callable<Boolean> condition) throws Exception
	{
		// A 10 s deadline, checked every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Services run before the check so the condition sees what they did.
			runServices();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	void runServices() throws Exception
	{
		ShadowApplication shadowApp = shadowOf(app);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			if (intent.getAction() == null) {
				// Robolectric lists bound intents with the started ones; none is started without an action
				continue;
			}
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			handled.add(String.valueOf(intent.getAction()));
			if (cls == AudioService.class) {
				// One counter for both services keeps every start id unique.
				audio.onStartCommand(intent, 0, ++startId);
			} else if (cls == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, ++startId);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> serviceClass = (Class<? extends IntentService>) cls;
				// A fresh IntentService per intent, handled on this thread and then destroyed.
				Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
			}
			// Idled after each intent so what it posts, including intents it starts, runs before
			// the next one.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
