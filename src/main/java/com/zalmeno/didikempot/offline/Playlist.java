/*
 * Keeps an ordered track list with a current index and repeat and shuffle modes, and moves through
 * it with previous and next. PlaylistBuilder assembles a Playlist from parallel string arrays, and
 * PlaylistLoader reads or writes one as JSON. Both are meant for a worker thread and check,
 * between steps, a state that the main thread can set to CANCELLED. Building and parsing happen
 * while holding the shared LOCK, so a thread that calls sync() afterwards sees every field they
 * wrote.
 */
package com.zalmeno.didikempot.offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode.
 */
public class Playlist {
	
	public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	
	public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }
	
	public enum PlaylistSource { AUTOMATIC }
	
	/**
	 * MANUAL = the user asked for the next track; AUTOMATIC = the current track ended.
	 */
	public enum PlaylistAdvanceReason { MANUAL, AUTOMATIC }
	
	/**
	 * Held while a playlist is put together, so sync() sees every playlist built or read on a
	 * manager's worker thread in full.
	 */
	private static final Object
		LOCK = new Object();
	
	/**
	 * One unseeded generator shared by shuffle() and next(), so orders differ between runs.
	 */
	private static final Random
		random = new Random();
	
	public String
		id, name, description, category, author, artwork, folder, ownerClassName;
	
	public PlaylistRepeatMode
		repeatMode = PlaylistRepeatMode.OFF;
	
	public PlaylistShuffleMode
		shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
	
	public AudioService.PlaybackState
		playbackState = AudioService.PlaybackState.Stopped;
	
	private final List<AudioItem>
		items = new ArrayList<>();
	
	/**
	 * -1 means no current track; every method that sets it leaves either -1 or a valid index.
	 */
	private int
		currentIndex = -1;
	
	Playlist() {
	}
	
	/**
	 * Waits for a playlist being put together on another thread, and makes all playlists built
	 * or read so far fully visible to the caller.
	 */
	public static void sync() {
		synchronized (LOCK) {
			// Taking the lock is the job: it orders this thread after every build and load.
		}
	}
	
	/**
	 * True when a track is "remote" or "stream": such a list is loaded and expanded by the
	 * screen's playlist manager instead of being built at once.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayRes,
		final int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		
		// Only as many rows as both arrays have are checked; e.g. 3 files and 2 types look at rows
		// 0 and 1 only.
		for (int i = 0; i < files.length && i < types.length; i++) {
			final AudioItem.MediaType type = AudioItem.MediaType.fromString(types[i]);
			
			if (type == AudioItem.MediaType.REMOTE || type == AudioItem.MediaType.STREAM)
				return true;
		}
		
		return false;
	}
	
	/**
	 * The same logical playlist (same id).
	 */
	public boolean matches(final Playlist other) {
		// Two distinct playlists with null ids never match, even if everything else is equal.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}
	
	/**
	 * The same playlist with the same tracks in the same order and the same current track.
	 */
	public boolean isSameAs(final Object other) {
		if (other == this)
			return true;
		
		if (!(other instanceof Playlist))
			return false;
		
		final Playlist playlist = (Playlist) other;
		// Repeat and shuffle modes, name and other metadata are not compared.
		return matches(playlist) && currentIndex == playlist.currentIndex && hasSameOrder(playlist);
	}
	
	public boolean hasSameOrder(final Playlist other) {
		// A size mismatch is rejected before the walk, which then compares tracks with isSameTrack
		// rather than equals.
		if (other == null || other.size() != size())
			return false;
		
		for (int i = 0; i < size(); i++)
			if (!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		
		return true;
	}
	
	public int size() {
		return items.size();
	}
	
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}
	
	public String getItemUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}
	
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public void setCurrentIndex(final int index) {
		// An out-of-range index, e.g. 5 in a 3-track list, clears the current track to -1 instead
		// of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}
	
	public int indexOf(final AudioItem item) {
		// Uses AudioItem.equals, unlike indexOfUri, which matches on the uri string.
		return items.indexOf(item);
	}
	
	public int indexOfUri(final String uri) {
		// A null uri matches nothing, so the result is -1.
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		
		return -1;
	}
	
	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}
	
	public boolean isCurrentIndex(final int index) {
		return isValidIndex(index) && index == currentIndex;
	}
	
	/**
	 * Reorders the tracks at random; the current track stays current.
	 */
	public void shuffle() {
		// The current item is captured before shuffling and looked up again after; e.g. a current
		// track at index 2 that lands at 0 leaves currentIndex 0.
		final AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		
		if (current != null)
			currentIndex = items.indexOf(current);
	}
	
	/**
	 * Moves back one track. Before the first one it goes to the last when repeating, else it stays
	 * on the first.
	 */
	public void previous() {
		if (items.isEmpty())
			return;
		
		// With 4 tracks: index 2 goes to 1; index 0 goes to 3 when repeating and stays 0 when OFF;
		// -1 goes to 3 or 0 in the same way.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode != PlaylistRepeatMode.OFF)
			currentIndex = items.size() - 1;
		else
			currentIndex = 0;
	}
	
	/**
	 * Moves on one track. A track that ends while ONE_TRACK repeats stays current. After the last
	 * one the list starts again unless repeat is OFF, where it stays and false is returned. A
	 * shuffled list gets a new order for each new pass.
	 */
	public boolean next(final PlaylistAdvanceReason reason) {
		if (items.isEmpty())
			return false;
		
		// Only an automatic advance holds the track under ONE_TRACK; a MANUAL next still moves on,
		// and a list with no current track moves to the first.
		if (reason == PlaylistAdvanceReason.AUTOMATIC && repeatMode == PlaylistRepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex))
			return true;
		
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		
		// With 3 tracks at index 2 and repeat OFF, the index stays 2 and false tells the caller
		// the list has ended.
		if (repeatMode == PlaylistRepeatMode.OFF)
			return false;
		
		// A new order is drawn only when wrapping, so one shuffled order holds for a whole pass.
		if (shuffleMode == PlaylistShuffleMode.SHUFFLE)
			Collections.shuffle(items, random);
		
		currentIndex = 0;
		return true;
	}
	
	/**
	 * Builds a playlist from the four parallel track arrays. addTracks runs on a manager's worker
	 * thread while cancel() may come from the main thread.
	 */
	public static class PlaylistBuilder {
		public String
			id, ownerClassName, description, category, author, artwork;
		
		public PlaylistSource
			source;
		
		public PlaylistShuffleMode
			shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		
		public PlaylistRepeatMode
			repeatMode = PlaylistRepeatMode.OFF;
		
		private final String
			name;
		
		private final List<AudioItem>
			items = new ArrayList<>();
		
		/**
		 * Volatile so the worker's checks in addTracks see a cancel() made on the main thread.
		 */
		private volatile PlaylistLoader.LoaderState
			state = PlaylistLoader.LoaderState.IDLE;
		
		/**
		 * The playlist is named after the screen that builds it.
		 */
		public PlaylistBuilder(final Context context) {
			// Any context that is not an Activity leaves the name null; the id is always null with
			// this constructor.
			this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
		}
		
		public PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}
		
		// A cancelled builder stays cancelled.
		private synchronized boolean moveTo(final PlaylistLoader.LoaderState next) {
			// Synchronized with cancel(), so a transition cannot overwrite a cancel that arrives
			// during the check.
			if (state == PlaylistLoader.LoaderState.CANCELLED)
				return false;
			
			state = next;
			return true;
		}
		
		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
		
		public boolean isStarted() {
			return state == PlaylistLoader.LoaderState.STARTED;
		}
		
		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
		
		public PlaylistBuilder addTracks(final Context context, final int filesArrayRes,
			final int titlesArrayRes, final int descriptionsArrayRes, final int typesArrayRes) {
			// STARTED is set before the resources are read; a cancelled builder returns itself
			// unchanged.
			if (!moveTo(PlaylistLoader.LoaderState.STARTED))
				return this;
			
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesArrayRes),
				resources.getStringArray(titlesArrayRes),
				resources.getStringArray(descriptionsArrayRes),
				resources.getStringArray(typesArrayRes));
		}
		
		public PlaylistBuilder addTracks(final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {
			if (!moveTo(PlaylistLoader.LoaderState.RUNNING))
				return this;
			
			// files drives the loop: missing titles, descriptions or types become null through
			// entry(), e.g. 3 files with 2 titles give the third track a null title.
			for (int i = 0; i < files.length; i++) {
				// Checking per track lets the main thread stop a long list midway; tracks added so
				// far stay in the builder.
				if (isCancelled())
					return this;
				
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
					AudioItem.MediaType.fromString(entry(types, i))));
			}
			
			// Back to STARTED after a full run, so isRunning() is true only while tracks are being
			// added.
			moveTo(PlaylistLoader.LoaderState.STARTED);
			return this;
		}
		
		private static String entry(final String[] array, final int index) {
			return (array != null && index < array.length) ? array[index] : null;
		}
		
		/**
		 * Tracks of assets are found under assets/audio/. A SHUFFLE list starts shuffled.
		 */
		public Playlist build() {
			synchronized (LOCK) {
				final Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.name = name;
				playlist.description = description;
				playlist.category = category;
				playlist.author = author;
				playlist.artwork = artwork;
				playlist.ownerClassName = ownerClassName;
				playlist.folder = "audio";
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// The item list is copied, so later addTracks calls on the builder do not change
				// this playlist.
				playlist.items.addAll(items);
				
				if (shuffleMode == PlaylistShuffleMode.SHUFFLE)
					playlist.shuffle();
				
				// build() does not check for a cancel: a cancelled builder still returns a
				// playlist, but its state stays CANCELLED instead of DONE.
				moveTo(PlaylistLoader.LoaderState.DONE);
				return playlist;
			}
		}
	}
	
	/**
	 * Reads and writes a playlist as a JSON file in the app's files directory. Runs on a manager's
	 * worker thread; the main thread cancels it by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }
		
		/**
		 * Lets moveTo compare-and-set the volatile state field by name, so a transition and a
		 * cancel from another thread cannot both win.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState>
			STATE = AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
		
		public volatile LoaderState
			state = LoaderState.IDLE;
		
		/**
		 * Modification time of the file last loaded or saved, ms since the epoch.
		 */
		public long
			lastModified;
		
		/**
		 * The playlist to save, or the one produced by the last successful load.
		 */
		private Playlist
			playlist;
		
		public PlaylistLoader() {
		}
		
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}
		
		// Moves on unless the main thread has cancelled; a cancel is never overwritten.
		private boolean moveTo(final LoaderState next) {
			LoaderState current;
			
			// The loop retries when another thread changed state between the read and
			// compareAndSet.
			do {
				current = state;
				
				if (current == LoaderState.CANCELLED)
					return false;
			} while (!STATE.compareAndSet(this, current, next));
			
			return true;
		}
		
		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
		
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
		
		public boolean isStarted() {
			return state == LoaderState.STARTED;
		}
		
		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
		
		/**
		 * Reads the file. Throws FileNotFoundException when it is missing and IOException when it
		 * cannot be read or parsed; returns early, cancelled, after a cancel.
		 */
		public void load(final Context context, final String fileName) throws IOException {
			if (!moveTo(LoaderState.STARTED))
				return;
			
			try {
				// The name is resolved inside getFilesDir(), e.g. "main.json" becomes
				// files/main.json.
				final File file = new File(context.getFilesDir(), fileName);
				final String text;
				
				try (InputStream in = new FileInputStream(file)) {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					
					// The whole file is gathered before decoding, so a multibyte UTF-8 character
					// split across two 8192-byte reads is decoded whole.
					for (int n; (n = in.read(buffer)) != -1; )
						bytes.write(buffer, 0, n);
					
					text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
				
				// Taken once the read succeeds and before parsing, so it is set even when the JSON
				// later proves bad.
				lastModified = file.lastModified();
				
				if (!moveTo(LoaderState.RUNNING))
					return;
				
				final Playlist loaded = fromJson(new JSONObject(text));
				
				// A cancel that arrives during parsing leaves the previous playlist in place.
				if (moveTo(LoaderState.DONE))
					playlist = loaded;
			}
			catch (JSONException | IllegalArgumentException exception) {
				// Missing keys, wrong types and unknown enum names from valueOf all end here; the
				// state becomes FAILED unless it was already cancelled.
				moveTo(LoaderState.FAILED);
				throw new IOException("Bad playlist file " + fileName, exception);
			}
			catch (IOException exception) {
				moveTo(LoaderState.FAILED);
				throw exception;
			}
		}
		
		public Playlist readPlaylist(final Context context) throws IOException {
			// Returns the playlist passed to the constructor or the last one loaded, or null if
			// there is neither.
			return playlist;
		}
		
		/**
		 * Writes the playlist through a temporary file, so a failed or cancelled save leaves the
		 * old file in place. A cancel ends it with IOException.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			final File file = new File(context.getFilesDir(), fileName);
			final File temp = new File(file.getPath() + ".tmp");
			
			try {
				if (!moveTo(LoaderState.STARTED))
					throw new IOException("Saving cancelled");
				
				// The JSON is serialized before RUNNING, so the temp file is opened only after
				// both cancel checks pass.
				final byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				
				if (!moveTo(LoaderState.RUNNING))
					throw new IOException("Saving cancelled");
				
				try (OutputStream out = new FileOutputStream(temp)) {
					out.write(bytes);
				}
				
				// The last cancel check comes after the temp file is complete and before the
				// rename, the only step that replaces the old file.
				if (!moveTo(LoaderState.DONE))
					throw new IOException("Saving cancelled");
				
				if (!temp.renameTo(file))
					throw new IOException("Cannot write " + file);
				
				lastModified = file.lastModified();
			}
			catch (JSONException exception) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Cannot save playlist " + fileName, exception);
			}
			catch (IOException exception) {
				// The temp file is removed on I/O failure and on cancel; a JSONException is thrown
				// before any writing, so it leaves nothing to remove.
				temp.delete();
				moveTo(LoaderState.FAILED);
				throw exception;
			}
		}
		
		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("category", playlist.category);
			json.put("author", playlist.author);
			json.put("artwork", playlist.artwork);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// currentIndex is stored so that a reload restores the same current track.
			json.put("currentIndex", playlist.currentIndex);
			final JSONArray items = new JSONArray();
			
			for (AudioItem item : playlist.items) {
				final JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("album", item.album);
				track.put("producer", item.producer);
				track.put("year", item.year);
				track.put("description", item.description);
				// Enums are stored by name, so renaming a constant changes what older files read
				// back as.
				track.put("type", item.type.name());
				items.put(track);
			}
			
			json.put("items", items);
			return json;
		}
		
		private static Playlist fromJson(final JSONObject json) throws JSONException {
			synchronized (LOCK) {
				final Playlist playlist = new Playlist();
				playlist.id = text(json, "id");
				playlist.name = text(json, "name");
				playlist.description = text(json, "description");
				playlist.category = text(json, "category");
				playlist.author = text(json, "author");
				playlist.artwork = text(json, "artwork");
				playlist.folder = text(json, "folder");
				playlist.ownerClassName = text(json, "ownerClassName");
				playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
				final JSONArray items = json.getJSONArray("items");
				
				for (int i = 0; i < items.length(); i++) {
					final JSONObject track = items.getJSONObject(i);
					final AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
						text(track, "description"), AudioItem.MediaType.fromString(text(track, "type")));
					item.album = text(track, "album");
					item.producer = text(track, "producer");
					item.year = text(track, "year");
					playlist.items.add(item);
				}
				
				// Set after all tracks are added, so the index is checked against the final size;
				// a missing or out-of-range value gives -1.
				playlist.setCurrentIndex(json.optInt("currentIndex", -1));
				return playlist;
			}
		}
		
		// Absent keys (null fields are not written) read back as null.
		private static String text(final JSONObject json, final String key) {
			// isNull is true for both an absent key and a JSON null, so neither reaches optString
			// and neither is read back as a string.
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
