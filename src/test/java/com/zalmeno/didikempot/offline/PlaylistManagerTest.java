/*
 * Checks the playlist managers as services: the broadcasts they send while loading, expanding and
 * saving a playlist, the file the Audio554957 screen keeps in app storage, and how AudioService
 * picks up a list once a manager has built it. The listen helper records each broadcast as the
 * last segment of its action plus a status. start builds and sets up the screen, then settles the
 * device; restart tears it down and clears the record so the next start's events are read on their
 * own. The device and the event list belong to each test instance.
 */
package com.zalmeno.didikempot.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.text.format.DateUtils;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An expandable screen (Audio554957) and its playlist manager: load, expand, save, refresh; and the
 * error broadcasts of all three managers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys read from the managers' broadcasts and put on their requests; EXTRA is the prefix
	 * of AudioService's extras.
	 */
	private static final String STATUS = "com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS";
	private static final String FILENAME = "com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA = "com.zalmeno.didikempot.offline.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where the Audio554957 manager saves its list in the app's files directory; the tests check
	 * that it exists and when it was modified.
	 */
	private final File file = new File(app.getFilesDir(), "Audio554957_playlist.json");
	private final List<String> events = new ArrayList<>();
	private final Device device = new Device();

	/** Records each broadcast of the manager of the given screen, with its status. */
	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		// Each screen's manager broadcasts on action names built from the screen name, so each
		// screen needs its own listen call.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction("com.zalmeno.didikempot.offline." + screen + ".PlaylistManager.broadcast." + name);
		}
		// An intent's categories must all appear in the filter, so this lets broadcasts carrying
		// the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The event name is what follows the last dot, so an action ending in
				// broadcast.PLAYLIST_NOT_LOADED is recorded as PLAYLIST_NOT_LOADED.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String status = intent.getStringExtra(STATUS);
				// For a load, the status comes from readStatus in place of the extra, giving for
				// example PLAYLIST_LOADED FRESH.
				if (name.equals("PLAYLIST_LOADED")) status = Audio554957_PlaylistManager.readStatus(app).name();
				// Broadcasts with no status are recorded by name alone, such as PLAYLIST_EXPANDED.
				events.add(status == null ? name : name + " " + status);
			}
		}, filter);
	}

	private ActivityController<Audio554957> start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio554957.class);
		ActivityController<Audio554957> screen = Robolectric.buildActivity(Audio554957.class, launcher).setup();
		device.settle();
		return screen;
	}

	private String[] shownTitles(Audio554957 screen) {
		return Device.trackTitles(screen.findViewById(R.id.recycler));
	}

	private void restart(ActivityController<Audio554957> screen) {
		// Pause, stop and destroy run in the order a leaving activity goes through; the events
		// they cause are dropped so the next start's events begin at index 0.
		screen.pause().stop().destroy();
		device.settle();
		events.clear();
	}

	@Test
	public void firstStartExpandsAndSavesAndTheNextStartLoadsTheFile() {
		listen("Audio554957");
		ActivityController<Audio554957> first = start();
		// With no file yet the first start cannot load, so it expands from the resources and then
		// saves; only the first three events are compared, since more may follow.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events.subList(0, 3));
		String[] titles = app.getResources().getStringArray(R.array.Audio554957_track_titles);
		assertArrayEquals(titles, shownTitles(first.get()));
		assertTrue(file.exists());

		restart(first);
		ActivityController<Audio554957> second = start();
		// The second start reads the file the first one saved, so it loads FRESH and never
		// expands.
		assertEquals("PLAYLIST_LOADED FRESH", events.get(0));
		assertFalse(events.contains("PLAYLIST_EXPANDED"));
		assertArrayEquals(titles, shownTitles(second.get()));
	}

	@Test
	public void fileOlderThanADayIsStaleAndExpandedAgain() {
		listen("Audio554957");
		restart(start());
		// Moving the file's time back two days makes it older than a day, so the load reports
		// STALE and the list is rebuilt; the save that follows gives the file a time later than
		// old.
		long old = file.lastModified() - 2 * DateUtils.DAY_IN_MILLIS;
		assertTrue(file.setLastModified(old));
		start();
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events.subList(0, 3));
		assertTrue(file.lastModified() > old);
	}

	@Test
	public void refreshShowsTheSpinnerWhileExpanding() {
		listen("Audio554957");
		Audio554957 screen = start().get();
		// Building the menu directly keeps the real MenuItem, so its action view can be checked
		// before and after the refresh.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		events.clear();
		assertTrue(screen.onOptionsItemSelected(refresh));
		// While the refresh runs the item carries an action view; settling finishes the expand and
		// save, after which the view is removed.
		assertNotNull(refresh.getActionView());
		device.settle();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertNull(refresh.getActionView());
	}

	@Test
	public void errorsOfEachManagerAreBroadcastWithTheirStatus() throws Exception {
		// Each manager's held playlist is set to null first, so every run starts with nothing
		// held.
		Audio554957_PlaylistManager.setLoadedPlaylist(null);
		Audio554958_PlaylistManager.setLastPlaylist(null);
		Audio555829_PlaylistManager.setCurrentPlaylist(null);
		for (String screen : new String[] {"Audio554957", "Audio554958", "Audio555829"}) {
			listen(screen);
			Class<? extends Service> manager = Class.forName("com.zalmeno.didikempot.offline." + screen + "_PlaylistManager").asSubclass(Service.class);
			String action = "com.zalmeno.didikempot.offline." + screen + ".PlaylistManager.action.";
			// Five requests give four events: load and expand carry no resource or file extras,
			// the save of x.json errors, the cancel sends nothing of its own, and the load after
			// it reports CANCELLED_LOADING.
			app.startService(new Intent(action + "LOAD", null, app, manager));
			app.startService(new Intent(action + "EXPAND", null, app, manager));
			app.startService(new Intent(action + "SAVE", null, app, manager).putExtra(FILENAME, "x.json"));
			app.startService(new Intent(action + "CANCEL", null, app, manager));
			app.startService(new Intent(action + "LOAD", null, app, manager).putExtra(FILENAME, "x.json"));
			device.settle();
			// The screen name as the message tells which manager broke the expected order.
			assertEquals(screen, asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING"), events);
			events.clear();
		}
	}

	@Test
	public void theServiceWaitingForAListPlaysFromTheExpandedOne() throws Exception {
		// The same service instance serves all three turns, so each PLAY must replace the list the
		// previous turn left.
		AudioService service = device.service(AudioService.class);
		// Each manager starts holding an empty list built with its own screen's id.
		Audio554957_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Audio554957", null).build());
		Audio554958_PlaylistManager.setLastPlaylist(new Playlist.PlaylistBuilder("Audio554958", null).build());
		Audio555829_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio555829", null).build());
		for (String screen : new String[] {"Audio554957", "Audio554958", "Audio555829"}) {
			Class<? extends Service> manager = Class.forName("com.zalmeno.didikempot.offline." + screen + "_PlaylistManager").asSubclass(Service.class);
			String action = "com.zalmeno.didikempot.offline." + screen + ".PlaylistManager.action.";
			// The list has no file yet: the service's load request finds nothing, and it waits.
			Intent load = new Intent(action + "LOAD", null, app, manager).putExtra(FILENAME, "none.json");
			// PLAY names track 1 and the list's id, and the PendingIntent wraps the manager's load
			// request so the service can start it itself.
			app.startService(new Intent("com.zalmeno.didikempot.offline.audio.action.PLAY", null, app, AudioService.class)
					.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", screen)
					.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)));
			device.settle();
			Intent expand = new Intent(action + "EXPAND", null, app, manager);
			for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
				String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
				// Resource ids are found by name, e.g. Audio554958_track_types for TRACK_TYPES and
				// Audio554958_track_files for FILES.
				expand.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra." + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
			}
			app.startService(expand);
			device.settle();
			String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
			// Once expanded, the waiting service plays track 1 of the full list, so its title is
			// the second resource title and the list holds every track.
			assertEquals(screen, titles[1], service.getTrackTitle());
			assertEquals(screen, titles.length, service.getPlaylist().size());
		}
	}
}
