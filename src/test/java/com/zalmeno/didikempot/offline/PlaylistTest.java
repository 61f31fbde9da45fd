/*
 * Exercises Playlist, its builder and loader, and AudioItem directly, without screens or services.
 * The list helper builds a three-track playlist, one asset, one remote and one stream track, under
 * the given repeat mode. Each test then moves the current index, shuffles, compares lists, saves
 * and loads a JSON file in app storage, or cancels the loader or builder and checks what is left
 * behind.
 */
package com.zalmeno.didikempot.offline;

import static com.zalmeno.didikempot.offline.Playlist.PlaylistAdvanceReason.AUTOMATIC;
import static com.zalmeno.didikempot.offline.Playlist.PlaylistAdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Rules of the playlist model: the ends of the list, shuffling, the JSON file and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static Playlist list(Playlist.PlaylistRepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
		builder.repeatMode = repeat;
		// The four arrays line up by index as uri, title, description and type, so track b is the
		// remote one and c the stream.
		return builder.addTracks(new String[] {"a.wav", "http://127.0.0.1/b", "http://127.0.0.1/c"},
				new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
				new String[] {"asset", "remote", "stream"}).build();
	}

	@Test
	public void endsOfTheListFollowTheRepeatMode() {
		Playlist off = list(Playlist.PlaylistRepeatMode.OFF);
		off.setCurrentIndex(2);
		// With repeat OFF, next from the last index returns false and keeps index 2, and previous
		// from index 0 stays at 0.
		assertFalse(off.next(MANUAL));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		Playlist all = list(Playlist.PlaylistRepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// With ALL_TRACKS both ends wrap: next from 2 goes to 0 and previous from 0 back to 2.
		assertTrue(all.next(MANUAL));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		// Repeating one track: the end of a track plays it again, the user still moves on.
		Playlist one = list(Playlist.PlaylistRepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		assertTrue(one.next(AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		one.next(MANUAL);
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent() {
		Playlist playlist = list(Playlist.PlaylistRepeatMode.OFF);
		playlist.setCurrentIndex(1);
		for (int i = 0; i < 20; i++) {
			// After each reorder the current index must still point at track b, wherever b lands.
			playlist.shuffle();
			assertEquals("http://127.0.0.1/b", playlist.getCurrentItem().uri);
		}
	}

	@Test
	public void sameAsNeedsSameCurrentTrackWhereMatchesNeedsOnlyTheId() {
		Playlist one = list(Playlist.PlaylistRepeatMode.OFF);
		Playlist other = list(Playlist.PlaylistRepeatMode.OFF);
		assertTrue(one.isSameAs(other));
		other.setCurrentIndex(1);
		// Built alike, the two lists are the same until their current indexes differ; matches,
		// comparing only the id, stays true, and is false for null.
		assertFalse(one.isSameAs(other));
		assertTrue(one.matches(other));
		assertFalse(one.matches(null));
	}

	@Test
	public void savedPlaylistLoadsBackWithFileTime() throws IOException {
		Playlist playlist = list(Playlist.PlaylistRepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		new Playlist.PlaylistLoader(playlist).save(app, "test.json");
		File file = new File(app.getFilesDir(), "test.json");
		// The file time is set to a fixed value so the loader's lastModified can be checked
		// exactly.
		assertTrue(file.setLastModified(1_600_000_000_000L));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "test.json");
		Playlist loaded = loader.readPlaylist(app);
		assertEquals(1_600_000_000_000L, loader.lastModified);
		assertTrue(loaded.isSameAs(playlist));
		// list sets no folder, yet the loaded playlist's folder comes back as audio.
		assertEquals("audio", loaded.folder);
		assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The type string stream becomes STREAM, and the remote track b is cacheable.
		assertEquals(AudioItem.MediaType.STREAM, loaded.getItem(2).type);
		assertTrue(loaded.getItem(1).isCacheable());
	}

	@Test
	public void missingOrBadFileFailsTheLoad() throws IOException {
		try {
			// A missing file raises FileNotFoundException, while a file with bad JSON raises
			// another IOException and marks the loader as failed.
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "bad.json"))) {
			out.write("{ not json");
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(app, "bad.json");
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void cancelStopsLoaderAndBuilder() throws IOException {
		new Playlist.PlaylistLoader(list(Playlist.PlaylistRepeatMode.OFF)).save(app, "cancel.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// With state set to CANCELLED before load, the file exists but readPlaylist still gives
		// null.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(app, "cancel.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.readPlaylist(app));

		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list(Playlist.PlaylistRepeatMode.OFF));
		saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		try {
			// A cancelled saver throws IOException and leaves no file behind.
			saver.save(app, "cancelled.json");
			fail();
		} catch (IOException expected) {
			assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
		}

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
		// Cancelling before addTracks makes the builder add nothing, so the built list has zero
		// tracks.
		builder.cancel();
		assertEquals(0, builder.addTracks(app, R.array.Audio554958_track_files, R.array.Audio554958_track_titles,
				R.array.Audio554958_track_descriptions, R.array.Audio554958_track_types).build().size());
		assertTrue(builder.isCancelled());
	}

	@Test
	public void remoteOrStreamTracksMakeAListExpandable() {
		// The type and file arrays are read together; of the three screens only Audio554958's
		// arrays give false.
		assertTrue(Playlist.isExpandable(app, R.array.Audio554957_track_types, R.array.Audio554957_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio555829_track_types, R.array.Audio555829_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio554958_track_types, R.array.Audio554958_track_files));
	}

	@Test
	public void trackSurvivesParcel() {
		AudioItem item = list(Playlist.PlaylistRepeatMode.OFF).getItem(2);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Reading needs the data position reset to 0, or createFromParcel would start at the end
		// of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameTrack(item));
		// The copy holds the STREAM constant itself, and a stream counts as live.
		assertSame(AudioItem.MediaType.STREAM, copy.type);
		assertTrue(copy.type.isLiveStream());
	}
}
