/*
 * Work runs on the IntentService worker thread, one intent at a time: copyTrack writes the file,
 * the media store row for that path is rebuilt, and RingtoneManager gets the new content URI.
 * Every IOException or RuntimeException from these steps is caught, so exactly one broadcast is
 * sent per intent.
 */
package com.zalmeno.didikempot.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that kind. Reports RINGTONE_SET or ERROR as a local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.zalmeno.didikempot.offline.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE, which also selects the ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			File file = copyTrack(item, folder, getDirectory(type));
			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file name's extension; an unknown extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			// One of the three flags is true for a known type; an unknown type sets none of them
			// yet still uses the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// A row left from an earlier copy of the same file is replaced.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			Uri uri = getContentResolver().insert(table, values);
			// A null URI means no row was added, so the default sound is left as it was and ERROR
			// is sent.
			if (uri == null) {
				throw new IOException("Media store refused " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Both outcomes carry this category, so a receiver's filter must include CATEGORY_DEFAULT
		// to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static String getDirectory(int type) {
		// Notification and alarm types get their own public folders; every other value, unknown
		// ones included, uses ringtones.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * An asset is read from folder/uri (the uri alone without a folder), a remote track from its
	 * URL, anything else as a file path. The copy keeps the track's file name.
	 */
	private File copyTrack(AudioItem item, String folder, String directory) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The name is the URI's last path segment, e.g. "tones/bell.mp3" becomes bell.mp3 in the
		// chosen folder, replacing any file of that name.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open((folder == null || "".equals(folder)) ? item.uri : (folder + "/" + item.uri));
		} else if (item.isRemote()) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		// The nested finally blocks close the output and then the input, even when a read or write
		// throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}
}
