/*
 * Drives a repeating callback on the main looper: start posts step at once, step runs tick and
 * then reposts itself while running is set, and stop clears the flag and removes any pending post.
 */
package com.MivaRia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class Blinker {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				// Reposting after tick means each interval is counted from the end of the previous
				// tick.
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking at once; a second start while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(step);
		}
	}

	/** Stops ticking; the views are left as the last tick set them. */
	public void stop() {
		running = false;
		handler.removeCallbacks(step);
	}
}
