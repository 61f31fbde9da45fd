package com.zalmeno.didikempot.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Track info from the context menu: asset tags, stream figures from 7.html, fallbacks, cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Replaced by start on every launch; tests call its settle after a recreate so the new screen
	 * catches up.
	 */
	private Device device;
	/**
	 * Set only by serve, so it stays null in tests without a server, which is why stopServer
	 * checks it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once and frees port 8765 for the next test that binds
		// it.
		if (server != null) server.stop(0);
	}

	/**
	 * Runs the launcher intent through setup (create, start, resume, visible), then polls for up
	 * to 10 s until the recycler has at least one row, settling the device between checks; it
	 * fails with "no playlist" on timeout.
	 */
	private <T extends Activity> ActivityController<T> start(Class<T> screen) {
		device = new Device();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
		// A screen whose playlist goes through its manager has it once the manager is done.
		long end = System.currentTimeMillis() + 10000;
		while (Device.trackTitles(controller.get().findViewById(R.id.recycler)).length == 0) {
			assertTrue("no playlist", System.currentTimeMillis() < end);
			device.settle();
		}
		return controller;
	}

	/**
	 * The track index goes in as the item id with group 6, and onContextItemSelected is called
	 * directly, so no context menu is ever shown.
	 */
	private static void trackInfo(Activity screen, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
	}

	/**
	 * Polls every 20 ms and idles the main looper each time, so results posted back to it are
	 * delivered; fails with "timed out" after 10 s.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the info dialog (the one with a title view) to show. */
	private static Dialog infoDialog() throws InterruptedException {
		// The title view tells the info dialog apart from the progress dialog, which is also a
		// latest dialog but has no title_text.
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The section's text, or null when the section is hidden. */
	private static String section(Dialog dialog, int text, int heading) {
		// A heading of 0 means there is no heading to check, as for the title, so the text is
		// always returned; otherwise a hidden heading gives null.
		if (heading != 0 && dialog.findViewById(heading).getVisibility() != View.VISIBLE) return null;
		return ((TextView) dialog.findViewById(text)).getText().toString();
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void assetTagsShowAfterProgressAndSurviveRecreate() throws Exception {
		// Every asset descriptor stands for the same source; its tags are the device's part.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// This must be the same value the transform returns, so the metadata below is what every
		// asset track reads.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2020");
		ActivityController<Audio554958> controller = start(Audio554958.class);

		trackInfo(controller.get(), 0);
		// The progress dialog is already showing when the menu call returns, before any result
		// arrives.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog info = infoDialog();
		// Once the info dialog is up, the managed progress dialog has been removed, not only
		// hidden.
		assertNull(shadowOf(controller.get()).getDialogById(Audio555829.GETTING_TRACK_INFO_DIALOG));
		assertEquals("Tone One", section(info, R.id.title_text, 0));
		assertEquals("Tone Maker", section(info, R.id.artist_text, R.id.artist_heading));
		assertEquals("Tones", section(info, R.id.album_text, R.id.album_heading));
		assertEquals("2020", section(info, R.id.year_text, R.id.year_heading));
		assertEquals("A short low tone.", section(info, R.id.description_text, R.id.description_heading));
		// An asset track has no stream figures, so that section's heading is hidden.
		assertNull(section(info, R.id.shoutcast_text, R.id.shoutcast_heading));

		// The info dialog must come back on the new activity with the same tags, without the test
		// asking again.
		controller.recreate();
		device.settle();
		info = infoDialog();
		assertEquals("Tone Maker", section(info, R.id.artist_text, R.id.artist_heading));
		ok(info);

		// An asset the retriever cannot read falls back to title and description.
		ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("unreadable"));
		trackInfo(controller.get(), 1);
		info = infoDialog();
		assertEquals("Tone Two", section(info, R.id.title_text, 0));
		assertNull(section(info, R.id.artist_text, R.id.artist_heading));
		assertEquals("A short middle tone.", section(info, R.id.description_text, R.id.description_heading));
	}

	@Test
	public void streamFiguresThenBadPageIsRemembered() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Held in an array so the handler lambda sees the later change to 404.
		int[] status = {200};
		serve(exchange -> {
			requests.incrementAndGet();
			assertTrue(exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/"));
			// Six figures come before the title: 5 listeners, status 1, peak 10, max 100, 4 unique
			// and 128 kbps, as the assertion below shows; the title's own comma survives, so only
			// the first six fields are split off.
			byte[] page = "<html><body>5,1,10,100,4,128,Artist - Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		Audio555829 screen = start(Audio555829.class).get();

		trackInfo(screen, 2);
		Dialog info = infoDialog();
		// The stream's song follows the track title after a blank line.
		assertEquals("Live Stream\n\nArtist - Song, Part 2", section(info, R.id.title_text, 0));
		assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
		ok(info);

		// Robolectric prepares a managed dialog only when it creates it, so the re-shown dialog is
		// checked through the fields that onPrepareDialog shows.
		status[0] = 404;
		trackInfo(screen, 2);
		infoDialog();
		assertEquals("Live Stream", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
		assertEquals("http://127.0.0.1:8765/stream", screen.lastBadHtml);
		ok(ShadowDialog.getLatestDialog());

		// The remembered stream shows its title without asking again.
		trackInfo(screen, 2);
		infoDialog();
		assertEquals("Live Stream", screen.trackInfoTitle);
		// One request for the good page and one for the 404; the third info request never reaches
		// the server.
		assertEquals(2, requests.get());
	}

	@Test
	public void cancellingProgressStopsTheFetch() throws Exception {
		// Holds the handler, so the fetch is still waiting when the progress dialog is cancelled.
		CountDownLatch release = new CountDownLatch(1);
		serve(exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			byte[] page = "<body>5,1,10,100,4,128,Late</body>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		Audio555829 screen = start(Audio555829.class).get();
		// The fetch runs on a worker thread, as on a device, so it can be cancelled midway.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		trackInfo(screen, 2);
		// Captured before the cancel, because the screen clears infoTask once the task ends.
		TrackInfoTask task = screen.infoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Lets the server answer, so the task's background work can finish and the task reach
		// FINISHED.
		release.countDown();
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(task.isCancelled());
		assertNull(screen.infoTask);
		assertNull(shadowOf(screen).getDialogById(Audio555829.GETTING_TRACK_INFO_DIALOG));
		// No info dialog follows a cancel; the cancelled progress dialog stays the latest one.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		// A cancelled fetch (-2) does not mark the stream as bad.
		assertNull(screen.lastBadHtml);
	}

	private void serve(com.sun.net.httpserver.HttpHandler handler) throws Exception {
		// The fixed port matches the stream URL the screen uses, and a backlog of 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/7.html", handler);
		server.start();
	}
}
