/*
 * Test helper that plays the device for a screen under Robolectric. The constructor makes
 * AsyncTasks run inline, clears LocalBroadcastManager and registers bind answers from AudioService
 * and AudioCacheService, both created up front. settle then drains the services the app started,
 * and the main looper, until several quiet rounds pass. Create a Device before building the
 * activity, so its binds find the services, and call settle before reading the screen. running
 * keeps one service per class, and bound marks the classes whose intents without an action are
 * binds.
 */
package com.zalmeno.didikempot.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The device's part under Robolectric: it creates the services that the app binds and starts,
 * hands them the intents that the app sends, and runs the main looper while worker threads finish.
 */
final class Device {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final Set<Class<?>> bound = new HashSet<>();

	/** Creates AudioService and AudioCacheService and answers the screens' bindService with them. */
	Device() {
		// AsyncTask background work then runs on the calling thread instead of a pool.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		try {
			// A fresh process: no receivers left by the services of earlier tests.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		bindable(AudioService.class, "com.zalmeno.didikempot.offline.audio.action.START", "com.zalmeno.didikempot.offline.audio.action.PLAY");
		// The cast makes the varargs array hold one null action, and so one bind intent with no
		// action; an uncast null would be the array itself.
		bindable(AudioCacheService.class, (String) null);
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(running.get(type).get());
	}

	private <T extends Service> void bindable(Class<T> type, String... actions) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		running.put(type, controller);
		bound.add(type);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			// Each action registers its own bind intent, answered with the binder that onBind
			// returned for it.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
		}
	}

	/** Runs every service start the app asked for, then the main looper, until nothing is left. */
	void settle() {
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		// Stops after five rounds in a row with nothing to do, at least 100 ms given the sleeps,
		// or after 10 seconds.
		while (quiet < 5 && System.currentTimeMillis() < end) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			// Pending main-looper work also counts as activity, checked before idle runs it.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			try {
				// Gives worker threads time to post results before the next round.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = running.get(type);
			// A bindService is recorded as a start too; its intent has no action.
			if (bound.contains(type) && intent.getAction() == null) return;
			if (controller == null) {
				// A service the app starts without having bound it is created on its first start,
				// from that intent.
				controller = Robolectric.buildService(type, intent).create();
				running.put(type, controller);
			}
			Service service = controller.get();
			service.onStartCommand(intent, 0, 1);
			if (service instanceof IntentService) {
				// Waits until the service's worker thread has handled the intent.
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The titles a screen's track list shows, in order. */
	static String[] trackTitles(RecyclerView list) {
		TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
		// With no adapter yet, the result is an empty array.
		String[] titles = new String[adapter == null ? 0 : adapter.getItemCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = adapter.getItem(i).title;
		return titles;
	}
}
