package com.zalmeno.didikempot.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through AudioService as the screens drive it: the screen binds in its own onStart,
 * and the test plays the device, which knows the media that each track's data source holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	private <T extends Activity> T start(Class<T> type, Intent launcher) {
		device = new Device();
		AudioService service = device.service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.zalmeno.didikempot.offline.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		T activity = Robolectric.buildActivity(type, launcher.setClass(app, type)).setup().get();
		// Robolectric lists bind intents among the started ones; only real starts go on.
		List<Intent> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getAction() != null && !i.getAction().endsWith("audio.action.START")) started.add(i);
		}
		for (Intent i : started) app.startService(i);
		device.settle();
		return activity;
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private void asset(String name, int durationMs) throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name);
		System.out.println("DS " + name + " " + afd.getStartOffset() + " " + afd.getLength());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		afd.close();
	}

	private void elapse(int ms) {
		device.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		device.settle();
	}

	// An expandable list comes from its manager's worker thread, so the row may take a while.
	private View row(Activity activity, int row) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() <= row); i++) device.settle();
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
		assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	private static String sharedText(Activity activity) {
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
		assertEquals("1:05", text(screen, R.id.time_total));
		assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertPlayShown(screen, false);
		elapse(3500);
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
		int blink = time.getVisibility();
		elapse(500);
		assertEquals(View.VISIBLE + View.INVISIBLE, blink + time.getVisibility());
		AudioService svc = device.service(AudioService.class);
		System.out.println("P1 " + svc.getPlaybackState() + " " + svc.getCurrentPosition());
		elapse(5000);
		System.out.println("P2 " + svc.getPlaybackState() + " " + svc.getCurrentPosition());
		click(screen, R.id.play);
		device.settle();
		System.out.println("P3 " + svc.getPlaybackState() + " " + svc.getCurrentPosition());
		assertPlayShown(screen, false);
		elapse(1000);
		assertEquals("0:03", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void previousAndNextChangeTrack() throws Exception {
		asset("station1.wav", 60000);
		asset("station2.wav", 60000);
		Audio555829 screen = start(Audio555829.class, launcher());
		row(screen, 1).performClick();
		device.settle();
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
		assertEquals("0:00", text(screen, R.id.time_current));
		assertPlayShown(screen, true);
	}

	@Test
	public void unopenableTrackShowsError() throws Exception {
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
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		AudioService svc = device.service(AudioService.class);
		System.out.println("S1 " + svc.getPlaybackState() + " " + svc.getCurrentPosition());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30500, true);
		System.out.println("S2 " + svc.getPlaybackState() + " " + svc.getCurrentPosition());
		device.settle();
		System.out.println("S3 " + svc.getPlaybackState() + " " + svc.getCurrentPosition() + " " + text(screen, R.id.time_current));
		elapse(1500);
		System.out.println("S4 " + svc.getPlaybackState() + " " + svc.getCurrentPosition() + " " + text(screen, R.id.time_current));
		assertEquals("0:31", text(screen, R.id.time_current));
	}

	@Test
	public void autoPlayTrackStartsOnceBound() throws Exception {
		asset("station2.wav", 60000);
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
		for (int i = 0; i < items.getCount(); i++) System.out.println("ITEM " + i + " " + items.getItem(i));
		shadowOf(menu).clickOnItem(items.getCount() - 1);
		device.settle();
		assertEquals("Listening to Station Theme", sharedText(screen));
	}
}
