package com.zaldedex.Classic.Country.Music;

import android.os.Handler;

/**
 * Runs a task over and over on the main thread, every 500 ms, from start() until stop(); the
 * stations use it to blink the time label while playback is paused.
 */
public class Blinker
{
	private static final long INTERVAL_MILLISECS = 500;

	/**
	 * Handler() binds to the creating thread's looper, so a Blinker must be made on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;

	private final Runnable tick = new Runnable() {
		@Override
		public final void run()
		{
			task.run();
			// Reposts itself after each run, so only stop() ends the loop.
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Starts the repeats; a running blinker starts over rather than running twice.
	 */
	public void start()
	{
		handler.removeCallbacks(tick);
		// The first run comes after 500 ms, not at once.
		handler.postDelayed(tick, INTERVAL_MILLISECS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
