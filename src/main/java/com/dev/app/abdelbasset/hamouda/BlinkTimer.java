package com.dev.app.abdelbasset.hamouda;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every 500 ms on the main thread, from start() until stop(). */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				// The task runs before the next tick is scheduled, so each interval is 500 ms plus
				// the run time.
				runnable.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts (or restarts) the blinking; a second start does not double it. */
	public void start() {
		// Removing the pending tick first keeps a single chain of ticks running.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
