/*
 * Repeats a callback on the main looper every 500 ms between start and stop; the running flag,
 * shared by start, stop and the loop, decides whether each tick posts the next one.
 */
package com.zalmeno.didikempot.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, e.g. to blink a view.
 */
public class Blinker {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The next tick is posted only after this one runs, so a stop() called from inside
			// tick ends the loop at once.
			if (running) handler.postDelayed(this, PERIOD_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	// Starting while already running keeps the one running loop.
	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(loop, PERIOD_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
