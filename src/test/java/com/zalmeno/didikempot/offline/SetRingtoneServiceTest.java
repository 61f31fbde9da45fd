/*
 * Tests setting a track as ringtone, notification or alarm from a screen's context menu, along
 * with the settings and storage grants it needs first. setUp mounts external storage, leaves the
 * write-settings app op at its default and installs MediaStoreProvider under the media authority
 * so inserted rows can be read back. start registers a receiver for the service's RINGTONE_SET and
 * ERROR broadcasts and waits for the list, menu chooses a context item by group and track, and
 * result settles the device until one broadcast arrives. Group 1 sets the ringtone, 2 the
 * notification and 3 the alarm, as the arrays in setsEachKindFromAnAsset line up.
 */
package com.zalmeno.didikempot.offline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone / notification / alarm from the context menu, with its permissions. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.zalmeno.didikempot.offline.SetRingtoneService.";

	/** The device's media store: keeps the inserted rows. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows are kept in insert order, and the id appended to the returned uri is the row count,
		 * so row n is rows.get(n - 1); the first insert returns an id of 1, read back at index 0.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Only inserts are recorded; queries return no cursor and updates and deletes change
		 * nothing.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public String getType(Uri uri) { return null; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private Device device;
	private MediaStoreProvider media;

	@Before
	public void setUp() {
		// Mounted storage lets the service write into the public folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As on a device, writing settings needs the user's grant (the WRITE_SETTINGS permission here).
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// Registering under MediaStore.AUTHORITY routes the service's inserts into this provider.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private <T extends Activity> T start(Class<T> screen) {
		device = new Device();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An intent's categories must all appear in the filter, so broadcasts carrying the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		T activity = Robolectric.buildActivity(screen, launcher).setup().get();
		// The list fills in the background, so settling repeats until rows show; after ten seconds
		// of wall time the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (Device.trackTitles(activity.findViewById(R.id.recycler)).length == 0) {
			assertTrue("no playlist", System.currentTimeMillis() < end);
			device.settle();
		}
		return activity;
	}

	private static void menu(Activity screen, int group, int track) {
		// The item id carries the track's row and the group the kind to set.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		// Idling the main looper runs what the selection posted, such as a dialog or a started
		// request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the started service until it broadcasts its result. */
	private Intent result() throws InterruptedException {
		// The sleep between settles gives the service's background work time; broadcasts are taken
		// oldest first.
		long end = System.currentTimeMillis() + 10000;
		while (broadcasts.isEmpty()) {
			assertTrue("no broadcast", System.currentTimeMillis() < end);
			device.settle();
			Thread.sleep(20);
		}
		return broadcasts.remove(0);
	}

	/** The copy sits in the kind's shared folder and the default sound of that kind is its row. */
	private void assertSet(int type, String directory) throws Exception {
		File copy = new File(Environment.getExternalStoragePublicDirectory(directory), "song1.wav");
		// The copy keeps the asset's file name and must be as long as the packaged asset.
		assertEquals(app.getAssets().openFd("audio/song1.wav").getLength(), copy.length());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The default uri's id finds the inserted row, since ids start at 1.
		ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("First Song", row.getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void setsEachKindFromAnAsset() throws Exception {
		// Both grants are given up front, so no dialog or permission request comes between the
		// three requests.
		shadowOf(app).grantPermissions(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
		Audio554957 screen = start(Audio554957.class);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < 3; i++) {
			menu(screen, i + 1, 0);
			assertEquals(PREFIX + "RINGTONE_SET", result().getAction());
			assertSet(types[i], dirs[i]);
			// Each kind adds one row, so rows.get(i) is this pass's row and its flag for that kind
			// is true.
			assertTrue(media.rows.get(i).getAsBoolean(flags[i]));
		}
	}

	@Test
	public void grantsResumeTheRequest() throws Exception {
		Audio554957 screen = start(Audio554957.class);
		// Without the settings grant, choosing the notification first shows the write-settings
		// explanation; its positive button opens the manage-write-settings screen for this
		// package.
		menu(screen, 2, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.zalmeno.didikempot.offline", settings.getDataString());

		shadowOf(app).grantPermissions(WRITE_SETTINGS);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The request code equals the chosen group, 2 here; refusalsClearTheRequest chooses group
		// 3 and answers with code 3.
		assertEquals(2, request.requestCode);
		assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// A granted result resumes the held request, so the notification is set without choosing
		// it again.
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(PREFIX + "RINGTONE_SET", result().getAction());
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
	}

	@Test
	public void refusalsClearTheRequest() throws Exception {
		Audio554957 screen = start(Audio554957.class);
		menu(screen, 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Refusing the settings dialog starts no settings screen.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		shadowOf(app).grantPermissions(WRITE_SETTINGS);
		menu(screen, 3, 0);
		String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		// Denying storage clears the pending request, so the later settings result starts no
		// service even with both grants given.
		screen.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_DENIED});
		// A late settings result finds nothing pending to resume.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void liveStreamRefusedAndFailedCopyReported() throws Exception {
		shadowOf(app).grantPermissions(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
		Audio555829 screen = start(Audio555829.class);
		// Track 2 of Audio555829 is a live stream, refused with a toast before any service starts.
		menu(screen, 1, 2);
		assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		// A file where the ringtones folder should be makes the copy fail.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		dir.delete();
		// delete removes the folder only if it is empty or a file, so createNewFile must succeed
		// for the failure to be in place.
		assertTrue(dir.createNewFile());
		menu(screen, 1, 0);
		Intent error = result();
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertNotNull(error.getStringExtra(PREFIX + "ERROR_MESSAGE"));
		// When the copy fails, no default ringtone is written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
