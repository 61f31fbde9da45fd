/*
 * Bound service that plays a playlist's tracks through one reused MediaPlayer. Action intents on
 * onStartCommand drive it: play, pause, stop, previous and next. Screens bind through LocalBinder
 * for queries and settings. Every state change is mirrored into the playlist and broadcast
 * locally. When a PLAY names a playlist the service does not hold, it fires the PendingIntent
 * supplied in the request and remembers the id and index. The playlist managers' static
 * onPlaylistLoaded or onPlaylistExpanded hooks then hand the list over on the main thread, and
 * play starts. Tracks open in startTrack, prepare asynchronously, and start in onPrepared;
 * completion asks the playlist for the next one.
 */
package com.zalmeno.didikempot.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it through LocalBinder,
 * drive it with the action intents and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String ACTION_PLAY = "com.zalmeno.didikempot.offline.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.zalmeno.didikempot.offline.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.zalmeno.didikempot.offline.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.zalmeno.didikempot.offline.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.zalmeno.didikempot.offline.audio.action.NEXT";
	private static final String EXTRA = "com.zalmeno.didikempot.offline.extra.";
	private static final String BROADCAST = "com.zalmeno.didikempot.offline.broadcast.";

	// The running service, for the playlist managers' static hooks.
	private static volatile AudioService instance;

	// Seek offset (ms) applied when the next track starts; back to 0 after.
	int startPosition;

	/**
	 * A main-looper handler, so hand-overs from worker threads run on the same thread as
	 * onStartCommand and the player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	// False: the next PLAY of the track already playing starts it over. Reset by every PLAY.
	private boolean restoreState = true;
	private Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
	// A PLAY for a playlist the service does not hold waits here until the list is handed over.
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// The static reference is cleared only if it still points at this service.
		if (instance == this) instance = null;
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START needs no work: binding is all it asks for.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Example: holding list "a", a PLAY with id "b" and index 3 loads "b" first, and track
			// 3 plays after the hand-over. A missing id, or the held id, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(playlistId, trackIndex, intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
			} else {
				play(trackIndex);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Only Playing can pause; a PAUSE while preparing is ignored, and onPrepared still
			// starts the track.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// The result of previous() is not checked, so the then-current track always
				// restarts.
				playlist.previous();
				startTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When next reports no following track, nothing changes and the current track keeps
			// playing.
			if (playlist != null && playlist.next(Playlist.PlaylistAdvanceReason.MANUAL)) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Makes trackIndex current (an invalid one keeps the current index) and plays that track. A
	 * paused track continues where it stands.
	 */
	private void play(int trackIndex) {
		if (playlist == null) return;
		// An invalid index such as -1 keeps the current index.
		if (playlist.isValidIndex(trackIndex)) playlist.setCurrentIndex(trackIndex);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) return;
		boolean sameTrack = AudioItem.sameTrack(item, currentItem);
		// Three outcomes. The same track while paused resumes. The same track while preparing or
		// playing, with restoreState set, is left alone. Anything else restarts from the
		// beginning, so after setRestoreState(false) even the playing track restarts.
		if (sameTrack && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (!(sameTrack && restoreState && state != PlaybackState.Stopped)) {
			startTrack();
		}
		restoreState = true;
	}

	// Opens the playlist's current track and prepares it; onPrepared starts it.
	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		// Set before the broadcasts so getTrackTitle reports the new track.
		currentItem = item;
		streaming = item.isRemote();
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		} else {
			// reset returns the player to the idle state, which setDataSource requires.
			player.reset();
		}
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
		broadcast(text);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
				try {
					// setDataSource(AssetFileDescriptor) exists only from API 24; older releases
					// need the descriptor, offset and length.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						player.setDataSource(afd);
					} else {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}
				} finally {
					afd.close();
				}
			} else {
				// Local files by path, remote files and streams by URL.
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
			// Preparing is set before the prepared callback can arrive through the looper, which
			// lets onPrepared's state check pass.
			setState(PlaybackState.Preparing);
		} catch (Exception e) {
			// Failure to open the asset or set the source stops playback and broadcasts the title
			// with the error message.
			player.reset();
			setState(PlaybackState.Stopped);
			broadcastError(getTrackTitle() + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	private void stop() {
		if (player != null) player.reset();
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A stop while preparing has already reset the player.
		if (state != PlaybackState.Preparing) return;
		// The offset is used once and then cleared, so only the first prepared track starts there.
		if (startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist picks what follows by its repeat and shuffle modes; at the end it stops.
		if (playlist != null && playlist.next(Playlist.PlaylistAdvanceReason.AUTOMATIC)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		mp.reset();
		setState(PlaybackState.Stopped);
		broadcastError(getTrackTitle() + ": playback error " + what + "/" + extra);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		// The position is -1 when no track is prepared.
		intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
		broadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Mirrored into the playlist so its holders can read the state as well.
		if (playlist != null) playlist.playbackState = newState;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	// Has the playlist's manager load the list; the track plays once the list is handed over.
	private void requestPlaylist(String playlistId, int trackIndex, PendingIntent loadIntent) {
		// Without a load intent the PLAY is dropped, and any earlier pending request stays.
		if (loadIntent == null) return;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A canceled intent clears the pending id, so a later hand-over of that list is
			// ignored.
			pendingPlaylistId = null;
		}
	}

	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	// The managers call from their worker threads, so the hand-over runs on the main thread.
	private static void handOver(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Only a non-empty list with the awaited id is taken. Example: while awaiting "b",
				// a loaded "a" is ignored and "b" remains pending.
				if (loaded.id == null || !loaded.id.equals(service.pendingPlaylistId) || loaded.size() == 0) return;
				service.pendingPlaylistId = null;
				service.setPlaylist(loaded);
				// An invalid pending index falls back to the list's current index, through play.
				service.play(service.pendingTrackIndex);
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return getString(R.string.no_track);
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// A prepared track, so duration and position are known.
	public boolean hasTrack() {
		// False while preparing, so duration and position return -1 and seekTo does nothing until
		// playback starts.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	// The current track comes from the network.
	public boolean isStreaming() {
		return streaming;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) player.seekTo(position);
	}

	public Playlist.PlaylistRepeatMode getRepeatMode() {
		// Without a playlist, the mode last set through setRepeatMode is returned.
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.PlaylistShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	public void setRestoreState(boolean restoreState) {
		this.restoreState = restoreState;
	}

	/**
	 * The action strings let bound screens build the intents that onStartCommand handles.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
