/*
 * Drives the three audio screens through the views a user touches and checks what the playback
 * controls and labels show. Each test registers the durations the shadow player will report,
 * starts a screen with a fresh Device, taps a row or control, then settles the device and advances
 * the main looper's clock with elapse so timed updates run before asserting. The helpers share the
 * device field, which start replaces on every call, so start must run before elapse or any settle.
 */
package com.zalmeno.didikempot.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback through AudioService as the screens drive it: the screen binds in its own onStart,
 * and the test plays the device, which knows the media that each track's data source holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	/**
	 * A new Device is made before the activity is built, so each test starts from its own device;
	 * setup() runs create, start and resume, and the settle afterwards lets the work they queue
	 * finish before the screen is returned.
	 */
	private <T extends Activity> T start(Class<T> type, Intent launcher) {
		device = new Device();
		// setClass changes the passed launcher itself, so the same MAIN/LAUNCHER intent can target
		// whichever screen is under test.
		T activity = Robolectric.buildActivity(type, launcher.setClass(app, type)).setup().get();
		device.settle();
		return activity;
	}

	/**
	 * autoPlayTrackStartsOnceBound adds its extra to this intent before starting.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	// The shadow knows an asset's data source by its offset and length in the package.
	private void asset(String name, int durationMs) throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name);
		// MediaInfo takes a duration in milliseconds and a preparation delay of zero, so a
		// prepared track reports durationMs at once; for example 65000 shows as 1:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		afd.close();
	}

	/**
	 * Settles both before and after moving the clock: the first lets pending work schedule its
	 * timed callbacks, the second lets the work those callbacks start finish.
	 */
	private void elapse(int ms) {
		device.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		device.settle();
	}

	private static View row(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list is measured and laid out at a fixed 480 by 800 so the RecyclerView creates its
		// view holders; without a layout findViewHolderForAdapterPosition returns null and
		// itemView would throw.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void assertPlayShown(Activity activity, boolean shown) {
		// Play and pause are never shown together: shown true means play visible and pause gone,
		// the stopped or paused state.
		assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	private static String sharedText(Activity activity) {
		// Takes the next started activity, so each call consumes one intent, and that intent must
		// be the ACTION_SEND the share started.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tapTrackPlaysIt() throws Exception {
		asset("tone1.wav", 65000);
		Audio554958 screen = start(Audio554958.class, launcher());
		row(screen, 0).performClick();
		device.settle();
		assertEquals("Tone One", text(screen, R.id.track_title));
		// 65000 ms is both the total shown as 1:05 and the seek bar's maximum, so the bar counts
		// milliseconds.
		assertEquals("1:05", text(screen, R.id.time_total));
		assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertPlayShown(screen, false);
		elapse(3500);
		// After 3500 ms of play the label reads 0:03, so the half second is dropped, not rounded
		// up.
		assertEquals("0:03", text(screen, R.id.time_current));
	}

	@Test
	public void pauseBlinksAndPlayResumes() throws Exception {
		asset("station1.wav", 60000);
		Audio555829 screen = start(Audio555829.class, launcher());
		row(screen, 0).performClick();
		elapse(2500);
		click(screen, R.id.pause);
		device.settle();
		assertPlayShown(screen, true);
		View time = screen.findViewById(R.id.time_current);
		elapse(500);
		// Readings 500 ms apart differ in visibility, so while paused the current time label
		// toggles on and off.
		int blink = time.getVisibility();
		elapse(500);
		assertNotEquals(blink, time.getVisibility());
		elapse(5000);
		click(screen, R.id.play);
		device.settle();
		assertPlayShown(screen, false);
		elapse(1000);
		// Paused at 2500 ms, the 6000 ms spent paused add nothing; one more second of play gives
		// 3500 ms, shown as 0:03.
		assertEquals("0:03", text(screen, R.id.time_current));
		// Resuming leaves the current time visible whatever the blink state was.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void previousAndNextChangeTrack() throws Exception {
		asset("station1.wav", 60000);
		asset("station2.wav", 60000);
		Audio555829 screen = start(Audio555829.class, launcher());
		row(screen, 1).performClick();
		device.settle();
		// Starting on row 1, prev moves to row 0 and next back to row 1 of the Audio555829 list,
		// still playing.
		click(screen, R.id.prev);
		device.settle();
		assertEquals("Station Jingle", text(screen, R.id.track_title));
		click(screen, R.id.next);
		device.settle();
		assertEquals("Station Theme", text(screen, R.id.track_title));
		assertPlayShown(screen, false);
	}

	@Test
	public void menuStopStops() throws Exception {
		asset("song1.wav", 60000);
		Audio554957 screen = start(Audio554957.class, launcher());
		row(screen, 0).performClick();
		elapse(2500);
		shadowOf(screen).clickMenuItem(R.id.stop);
		device.settle();
		// Unlike pause, stop resets the current time from 0:02 to 0:00 and shows play.
		assertEquals("0:00", text(screen, R.id.time_current));
		assertPlayShown(screen, true);
	}

	@Test
	public void unopenableTrackShowsError() throws Exception {
		// The data source for row 2 is registered to throw when set, so opening it fails and the
		// title becomes the track title, a colon and the exception message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/remote1.wav"), new IOException("Connection refused"));
		Audio554957 screen = start(Audio554957.class, launcher());
		row(screen, 2).performClick();
		device.settle();
		assertEquals("Remote Song: Connection refused", text(screen, R.id.track_title));
		assertPlayShown(screen, true);
	}

	@Test
	public void seekBarDragSeeks() throws Exception {
		asset("tone2.wav", 60000);
		Audio554958 screen = start(Audio554958.class, launcher());
		row(screen, 1).performClick();
		device.settle();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true stands for a user drag to 30500 ms; the time
		// then counts on from the seek position rather than from zero.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30500, true);
		elapse(1500);
		assertEquals("0:31", text(screen, R.id.time_current));
	}

	@Test
	public void endOfTrackAdvancesThenStopsAtEnd() throws Exception {
		asset("tone2.wav", 2000);
		asset("tone3.wav", 2000);
		Audio554958 screen = start(Audio554958.class, launcher());
		// Each track lasts 2000 ms, so 2500 ms passes the end of row 1 and play moves on to row 2;
		// a further 2500 ms ends that track too, and the screen then stops at 0:00 with play
		// shown.
		row(screen, 1).performClick();
		elapse(2500);
		assertEquals("Tone Three", text(screen, R.id.track_title));
		assertPlayShown(screen, false);
		elapse(2500);
		assertPlayShown(screen, true);
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void autoPlayTrackStartsOnceBound() throws Exception {
		asset("station2.wav", 60000);
		// AutoPlayTrack gives the index to play once the screen is bound; no row is tapped, and
		// start's settle alone brings track 1 to playing.
		Audio555829 screen = start(Audio555829.class, launcher().putExtra("AutoPlayTrack", 1));
		assertEquals("Station Theme", text(screen, R.id.track_title));
		assertPlayShown(screen, false);
	}

	@Test
	public void menuShareSendsNowPlaying() throws Exception {
		asset("tone1.wav", 60000);
		Audio554958 screen = start(Audio554958.class, launcher());
		row(screen, 0).performClick();
		device.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone One", sharedText(screen));
	}

	@Test
	public void contextMenuShareSendsTrack() throws Exception {
		Audio555829 screen = start(Audio555829.class, launcher());
		row(screen, 1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int share = 0;
		while (!items.getItem(share).toString().equals(screen.getString(R.string.audio_context_menu_share))) share++;
		shadowOf(menu).clickOnItem(share);
		device.settle();
		assertEquals("Listening to Station Theme", sharedText(screen));
	}
}
