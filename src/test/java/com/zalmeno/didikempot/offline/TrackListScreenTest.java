/*
 * Each test launches Audio554958 through start, which builds a new Device and settles it once. The
 * list helper idles the main looper for 100 ms before reading the recycler, so posted layout and
 * adapter updates are applied. optionsMenu builds a MenuBuilder and runs create and then prepare,
 * as the framework would, so the checked states come from the screen's current modes. Results are
 * read from started service intents, AudioService state via device.service, toasts, and the
 * activated state of rows.
 */
package com.zalmeno.didikempot.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The track list of a screen built from its arrays at once (Audio554958): rows, taps, long-press
 * menu, shuffle and repeat, and moving the highlight.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListScreenTest {

	/**
	 * The same Application the screen runs in, so its resources and the services the screen starts
	 * can be read here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	/**
	 * Unlike the track-info tests, this does not poll for rows; a single settle is enough for this
	 * screen.
	 */
	private ActivityController<Audio554958> start() {
		device = new Device();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio554958.class);
		ActivityController<Audio554958> screen = Robolectric.buildActivity(Audio554958.class, launcher).setup();
		device.settle();
		return screen;
	}

	private static RecyclerView list(Audio554958 screen) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen.findViewById(R.id.recycler);
	}

	private static Menu optionsMenu(Audio554958 screen) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu is where the checked states are set, so skipping it would leave
		// every item unchecked.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void showsTracksInArrayOrderAndPlaysTheTappedRow() {
		RecyclerView list = list(start().get());
		String[] titles = app.getResources().getStringArray(R.array.Audio554958_track_titles);
		assertArrayEquals(titles, Device.trackTitles(list));
		// Reading child 2 relies on all three rows being laid out.
		View row = list.getChildAt(2);
		assertEquals(titles[2], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals(app.getResources().getStringArray(R.array.Audio554958_track_descriptions)[2],
				((TextView) row.findViewById(R.id.row_description)).getText().toString());

		row.performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals("com.zalmeno.didikempot.offline.audio.action.PLAY", play.getAction());
		// A default of -1 would show up if the extra were missing.
		assertEquals(2, play.getIntExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", -1));
	}

	@Test
	public void longPressOffersTrackActions() {
		RecyclerView list = list(start().get());
		assertTrue(list.getChildAt(1).performLongClick());
		// The long-press menu appears as a list AlertDialog whose adapter items are the MenuItems,
		// and they are compared in order.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) offered.add(((MenuItem) items.getItem(i)).getTitle().toString());
		List<String> expected = new ArrayList<>();
		for (int id : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share}) {
			expected.add(app.getString(id));
		}
		assertEquals(expected, offered);
	}

	@Test
	public void shuffleAndRepeatChoicesShowInTheMenuAndSurviveRecreation() throws Exception {
		ActivityController<Audio554958> controller = start();
		Audio554958 screen = controller.get();
		// Playlist keeps a static Random; seeding it with 1 fixes the shuffle order checked below.
		Field random = Playlist.class.getDeclaredField("random");
		random.setAccessible(true);
		((Random) random.get(null)).setSeed(1);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		// The rows follow the new order at once, and a tap plays the track that its row shows.
		RecyclerView list = list(screen);
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
		assertArrayEquals(new String[] {"Tone Two", "Tone Three", "Tone One"}, shown);
		// Row 1 now shows Tone Three, so a tap plays that track, not the array's second one.
		list.getChildAt(1).performClick();
		device.settle();
		assertEquals("Tone Three", device.service(AudioService.class).getPlaylist().getCurrentItem().title);
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Two taps from the starting mode land on repeating all tracks, which the toast and the
		// service both report.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());
		Menu menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		// These choices must still be checked after recreate, so they are kept outside the
		// activity.
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
		controller.recreate();
		device.settle();
		menu = optionsMenu(controller.get());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void nextAndPreviousWithNothingPlayingMoveTheHighlight() {
		Audio554958 screen = start().get();
		// With no playlist nothing is playing, so next and prev only move the highlight.
		device.service(AudioService.class).setPlaylist(null);
		View next = screen.findViewById(R.id.next);
		next.performClick();
		next.performClick();
		// Two taps on next leave the highlight on row 1.
		assertTrue(list(screen).getChildAt(1).isActivated());
		screen.findViewById(R.id.prev).performClick();
		assertTrue(list(screen).getChildAt(0).isActivated());
		assertFalse(list(screen).getChildAt(1).isActivated());
		// Repeat OFF: the highlight stops at the last track.
		for (int i = 0; i < 4; i++) next.performClick();
		assertTrue(list(screen).getChildAt(2).isActivated());
		// Moving the highlight never starts the service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
