/*
 * Robolectric tests of AudioCacheService against a local HTTP server. They cover downloads with
 * and without autoplay, cache hits, deletes, failed and cancelled downloads, saving and reloading
 * the cache file, and the Audio554957 screen's merge and sync of cache maps. Each test creates
 * services through create and talks to them by direct calls or by onStartCommand through send.
 * await plays the device: it idles the main looper, runs the services the app started and polls a
 * condition on the broadcasts that receiver collects. setUp and tearDown reset shared static
 * state, so tests don't see each other's receivers or maps.
 */
package com.zalmeno.didikempot.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes of the extra names and of the action and broadcast names, joined with a suffix as
	 * in send and count.
	 */
	static final String EXTRA = "com.zalmeno.didikempot.offline.extra.";
	static final String AUDIO_CACHE = "com.zalmeno.didikempot.offline.AudioCache.";
	/**
	 * Filled in setUp with (byte) i, a pattern that repeats every 256 bytes, so a downloaded file
	 * can be compared byte for byte.
	 */
	static final byte[] BODY = new byte[50000];

	Application app;
	HttpServer server;
	String base;
	/**
	 * Holds requests for /slow paths for up to 10 seconds until counted down, keeping such a
	 * download in DOWNLOADING.
	 */
	final CountDownLatch hold = new CountDownLatch(1);
	/**
	 * Copy-on-write because server threads add paths while the test thread reads them.
	 */
	final List<String> requested = new CopyOnWriteArrayList<>();
	/**
	 * Filled by receiver on the main looper, which the test thread runs itself in await.
	 */
	final List<Intent> replies = new ArrayList<>();
	/**
	 * AudioService starts, recorded instead of run.
	 */
	final List<Intent> otherStarts = new ArrayList<>();
	final List<ServiceController<?>> services = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			replies.add(intent);
		}
	};
	/**
	 * One instance per service class name, so every started intent for a class reaches the same
	 * service.
	 */
	final Map<String, Service> running = new HashMap<>();
	/**
	 * Incremented per start so each onStartCommand gets a new id.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a fresh process: no receivers or cache maps left by services of earlier tests
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Setting the singleton to null makes getInstance build a new manager.
		instance.set(null, null);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio554957_cache.dat", null);
		// Port 0 asks for a free port; base is built from the one assigned.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			final String path = ex.getRequestURI().getPath();
			requested.add(path);
			try {
				// A held request still answers after the wait, whether it was released or timed
				// out.
				if (path.startsWith("/slow"))
					hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Only .mp3 and .html paths get 200: /missing.mp3.gone ends in .gone and gets 404, and
			// /page.html gets an HTML body with a text/html type.
			final boolean html = path.endsWith(".html");
			if (!path.endsWith(".mp3") && !html) {
				// A length of -1 means no response body.
				ex.sendResponseHeaders(404, -1);
			} else {
				final byte[] body = html ? "<html></html>".getBytes() : BODY;
				ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		});
		// A thread pool lets other requests go on while a /slow one waits.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		for (int i = 0; i < BODY.length; ++i)
			BODY[i] = (byte) i;
		final IntentFilter filter = new IntentFilter();
		for (String what : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
			filter.addAction(AUDIO_CACHE + "broadcast." + what);
		// Broadcasts that carry CATEGORY_DEFAULT still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Released first so no server thread stays blocked when the server stops.
		hold.countDown();
		server.stop(0);
		for (ServiceController<?> service : services)
			service.destroy();
	}

	// the device's part: run the services the app started, until the condition holds
	void await(BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Delivers the broadcasts and results that service threads posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
				start(intent);
			// checked right after the starts, so none that the last idle asked for is left behind
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		// The failure lists the broadcasts and requests seen so far.
		throw new AssertionError("timed out " + replies + " " + requested);
	}

	// one instance per service, as on a device; playback requests are only recorded. Robolectric
	// lists a bindService intent among the started ones: a bind is no start
	@SuppressWarnings("unchecked")
	void start(Intent intent) throws Exception {
		final String name = intent.getComponent().getClassName();
		if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null)
			return;
		if (name.equals(AudioService.class.getName())) {
			otherStarts.add(intent);
			return;
		}
		Service service = running.get(name);
		if (service == null) {
			service = create((Class<Service>) Class.forName(name)).get();
			running.put(name, service);
		}
		// Each start gets a new id, as onStartCommand would on a device.
		service.onStartCommand(intent, 0, ++startId);
	}

	int count(String what) {
		int n = 0;
		for (Intent intent : replies)
			if ((AUDIO_CACHE + "broadcast." + what).equals(intent.getAction()))
				++n;
		return n;
	}

	<T extends Service> ServiceController<T> create(Class<T> service) {
		// Registered in services so tearDown destroys it.
		final ServiceController<T> controller = Robolectric.buildService(service).create();
		services.add(controller);
		return controller;
	}

	AudioCacheService cacheService() {
		return create(AudioCacheService.class).get();
	}

	/**
	 * Delivers a command straight to the service, bypassing the started-service queue; AUTOPLAY is
	 * true exactly when a PendingIntent is given.
	 */
	static void send(Service service, String action, String uri, PendingIntent autoplay) {
		final Intent intent = new Intent(AUDIO_CACHE + "action." + action);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
		intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void downloadPlaysWhenDoneIsThenInCacheAndDeletes() throws Exception {
		final AudioCacheService acs = cacheService();
		final String uri = base + "/track.mp3";
		final Intent play = new Intent("com.zalmeno.didikempot.offline.audio.action.PLAY", null, app, AudioService.class);
		// The test expects this PendingIntent to be sent when the download ends; Robolectric then
		// lists it among the started services, and start records it in otherStarts.
		send(acs, "DOWNLOAD", uri, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		await(() -> count("DOWNLOADED") > 0);
		CacheItem item = acs.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
		assertTrue(item.saved);
		final File file = new File(acs.getCachePath(uri));
		assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertTrue(otherStarts.stream().anyMatch(intent -> play.getAction().equals(intent.getAction())));

		// a second request finds the file
		send(acs, "DOWNLOAD", uri, null);
		await(() -> count("ALREADY_IN_CACHE") > 0);
		// One request in all: the second DOWNLOAD was served from the file.
		assertEquals(1, requested.size());
		assertNoDownloadNotification();

		send(acs, "DELETE", uri, null);
		await(() -> count("DELETED") > 0);
		assertFalse(file.exists());
		item = acs.getCacheItem(uri);
		assertFalse(item.saved);
		// Deleting keeps the item, now READY and unsaved.
		assertEquals(CacheItem.CacheState.READY, item.status);
	}

	@Test
	public void missingOrHtmlDownloadEndsInError() throws Exception {
		final AudioCacheService acs = cacheService();
		final String missing = base + "/missing.mp3.gone", html = base + "/page.html";
		// The first path gets 404 and the second an HTML page; both must end in ERROR.
		send(acs, "DOWNLOAD", missing, null);
		send(acs, "DOWNLOAD", html, null);
		await(() -> acs.getCacheItem(missing).status == CacheItem.CacheState.ERROR
			&& acs.getCacheItem(html).status == CacheItem.CacheState.ERROR);
		assertTrue(count("ERROR") >= 2);
		assertFalse(new File(acs.getCachePath(missing)).exists());
		assertFalse(new File(acs.getCachePath(html)).exists());
	}

	// a request that starts no download leaves no "Downloading" notification behind
	void assertNoDownloadNotification() {
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void offlineStartsNoDownloadAndTheNextDownloadIsSaved() throws Exception {
		final AudioCacheService acs = cacheService();
		acs.setCurrentFile("audio_cache.dat");
		await(() -> count("ERROR") > 0); // first run: no file yet
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the service must refuse to start a download.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(acs.startDownload(base + "/track.mp3", false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(acs.isInCache(base + "/track.mp3"));
		assertNoDownloadNotification();

		// Restoring the saved NetworkInfo brings the service back online.
		shadowOf(cm).setActiveNetworkInfo(online);
		acs.downloadFile(base + "/track.mp3");
		// SAVED means the cache map was written to the file named in setCurrentFile.
		await(() -> count("SAVED") > 0);
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		assertNoDownloadNotification();
	}

	@Test
	public void cancelledQueuedDownloadEndsCancelled() throws Exception {
		final AudioCacheService acs = cacheService();
		final String slow = base + "/slow.mp3", queued = base + "/queued.mp3";
		acs.downloadFile(slow);
		acs.downloadFile(queued);
		// hold keeps slow in DOWNLOADING, so queued has not been fetched yet when it is cancelled.
		await(() -> acs.getCacheItem(slow).status == CacheItem.CacheState.DOWNLOADING);
		acs.cancelDownload(queued);
		await(() -> acs.getCacheItem(queued).status == CacheItem.CacheState.CANCELLED);
		hold.countDown();
		await(() -> acs.isDownloaded(slow));
		// The cancelled download never reached the server, and no file was made.
		assertFalse(requested.contains("/queued.mp3"));
		assertFalse(new File(acs.getCachePath(queued)).exists());
	}

	@Test
	public void cacheIsSavedAndReadBackByNewService() throws Exception {
		final ServiceController<AudioCacheService> first = create(AudioCacheService.class);
		final AudioCacheService acs = first.get();
		acs.setCurrentFile("audio_cache.dat");
		await(() -> count("ERROR") > 0); // first run: no file yet
		final String uri = base + "/track.mp3";
		acs.downloadFile(uri);
		await(() -> count("SAVED") > 0);
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		final String path = acs.getCachePath(uri);

		first.destroy();
		// Removed so tearDown doesn't destroy it twice.
		services.remove(first);
		// Clearing the static map makes the new service read the file.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		final AudioCacheService next = cacheService();
		next.setCurrentFile("audio_cache.dat");
		await(() -> count("LOADED") > 0);
		// Same entry and same path as before, now read from the file.
		assertTrue(next.isDownloaded(uri));
		assertEquals(path, next.getCachePath(uri));
	}

	// the screen binds the cache service and the playback service the test holds for the device
	Audio554957 openScreen(AudioCacheService acs) throws Exception {
		// Started intents for AudioCacheService then reach this instance instead of a new one.
		running.put(AudioCacheService.class.getName(), acs);
		// The activity's bindService calls are answered with these binders; the cache service's
		// intent has no action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), acs.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.zalmeno.didikempot.offline.audio.action.START", null, app, AudioService.class),
			new ComponentName(app, AudioService.class), create(AudioService.class).get().onBind(new Intent()));
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio554957.class);
		return Robolectric.buildActivity(Audio554957.class, launcher).setup().get();
	}

	static void writeCache(Context context, String name, String key, String path) throws Exception {
		// Builds one saved, DOWNLOADED entry and writes it to the app's private file of the given
		// name.
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(key, path);
		map.setSaved(key, true);
		map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	@Test
	public void screenSelectsSharedCacheAndMergesItsOldFile() throws Exception {
		final String shared = base + "/shared.mp3", old = base + "/old.mp3";
		writeCache(app, "audio_cache.dat", shared, "/x/shared.mp3");
		writeCache(app, "Audio554957_cache.dat", old, "/x/old.mp3");
		final AudioCacheService acs = cacheService();
		openScreen(acs);
		// Once the old file is gone and the shared entry is loaded, the merge is done.
		await(() -> !app.getFileStreamPath("Audio554957_cache.dat").exists() && acs.isInCache(shared));
		assertTrue(acs.isDownloaded(old));
		assertEquals("/x/old.mp3", acs.getCachePath(old));
		// The old entry now lives in the shared map, and the screen's own map is cleared.
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").contains(old));
		assertNull(AudioCacheService.getCacheMap("Audio554957_cache.dat"));
	}

	@Test
	public void screenSyncUnsavesItemWhoseFileIsGone() throws Exception {
		// The third file of the screen's track list, so the screen's sync looks at it.
		final String remote = app.getResources().getStringArray(R.array.Audio554957_track_files)[2];
		final AudioCacheMap map = new AudioCacheMap(null);
		// The path points to a file that was never written.
		map.setPath(remote, new File(app.getCacheDir(), "audio/gone.wav").getPath());
		map.setSaved(remote, true);
		map.setStatus(remote, CacheItem.CacheState.DOWNLOADED);
		// Put straight into the static map, so no file needs loading.
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		final AudioCacheService acs = cacheService();
		openScreen(acs);
		// The sync marks the item unsaved once it finds the file missing, but keeps it in the
		// cache.
		await(() -> !acs.getCacheItem(remote).saved);
		assertTrue(acs.isInCache(remote));
	}
}
