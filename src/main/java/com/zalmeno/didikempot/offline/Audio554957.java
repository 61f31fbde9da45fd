/*
 * Drives a screen that lists a set of audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of those tracks. The
 * playlist is either built directly from resource arrays in onCreate or, when it is expandable,
 * loaded or expanded by Audio554957_PlaylistManager. The manager's results come back as local
 * broadcasts that PlaylistManagerReceiver handles. Playback status also arrives as local
 * broadcasts, and AudioServiceReceiver turns them into seek bar, time, title and play/pause
 * updates. onStart binds both services and registers the receivers, and onStop undoes all of it,
 * so broadcast-driven updates happen only between the two.
 */
package com.zalmeno.didikempot.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item and context-menu listener
 * for TrackListAdapter rows. All user input therefore funnels into onClick, onItemClick,
 * onItemCreateContextMenu and onContextItemSelected.
 */
public class Audio554957 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {

	static private boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Broadcast receiver for receiving status updates from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    public AudioServiceReceiver()
	    {
	        super();
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        // Drops every broadcast while the service is unbound or holds a playlist that does not
	        // match this screen's one, so playback started from elsewhere leaves these controls
	        // alone.
	        if (!isPlayingCurrent()) return;
	        if("com.zalmeno.didikempot.offline.broadcast.STATE_CHANGED".equals(action))
	        {
				String stateStr = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.STATE");
				intent.getIntExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw, so senders have to put a
				// valid PlaybackState name in this extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// While preparing, the title is taken from the service and the pause button shows
				// at once, even before any audio plays; position and time go back to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again here before being
					// reset.
					if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it holds something other than the no-track
					// text, so that placeholder survives a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// On pause the play button comes back and the blinker starts flashing the current
				// time until stopBlinking or a new state ends it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				default:
					break;
				}
				// Every state change redraws all rows through the adapter; recyclerView is
				// expected to exist here because onCreate sets it.
				RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        } else if ("com.zalmeno.didikempot.offline.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and relabel the current time. They are
				// ignored while seekBar is null, for example after onStop.
				if (seekBar != null) {
					int value = intent.getIntExtra("com.zalmeno.didikempot.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
	        } else if ("com.zalmeno.didikempot.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A non-empty text is
				// blanked when the service reports Stopped and the label already shows something
				// other than the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
	        	setTrackTitle(nowPlayingText);
	        } else if ("com.zalmeno.didikempot.offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalmeno.didikempot.offline.broadcast.ERROR".equals(action)) {
				// An error message replaces the title only when one is supplied; otherwise the
				// title stays as it was.
				String errorMessage = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
		    }
      }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.zalmeno.didikempot.offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the playlist manager's results. A load or an expansion replaces the local playlist,
	 * a failed load starts an expansion, and an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	    		// Computed before the playlist is replaced. The service is handed the new list
	    		// only if it had no playlist or was playing the old local one, so another screen's
	    		// playback is not taken over.
	    		boolean updateAudio = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) ? true : false;

	    		// Repeat and shuffle are read before the swap so that the current choices override
	    		// whatever modes the loaded list came with.
	    		Playlist.PlaylistRepeatMode currentRepeater = getRepeatMode();
	    		Playlist.PlaylistShuffleMode currentShuffler = getShuffleMode();

	    		// The manager passes its result through a static slot rather than the intent; a
	    		// null result leaves the current playlist and UI untouched.
	    		Playlist newPlaylist = Audio554957_PlaylistManager.getLoadedPlaylist();
	    		if (newPlaylist != null) {
	    			playlist = newPlaylist;
	        		playlist.repeatMode = currentRepeater;
	        		playlist.shuffleMode = currentShuffler;
	        		// The service is synced first so that the new list takes over the service's
	        		// current track and state; refreshList then rebinds the adapter and starts a
	        		// cache sync.
	        		syncServicePlaylist(playlist);
		            refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writing the list back stores it with the repeat and shuffle modes that were
					// just applied.
					savePlaylist();
					// startPosition is reset to 0 each time the service is handed a playlist here,
					// as in the other places that call setPlaylist.
					if (updateAudio) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
					}
					updateServiceState();
					if (audioService != null) {
						// A paused current track gets its time blinking again, since the earlier
						// stopBlinking calls may have stopped it.
						if (isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
	        }
	        else if("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
				// When no saved playlist could be loaded, the list is rebuilt from the resource
				// arrays by expansion, which also shows the refresh spinner.
				expandPlaylist();
			}
	    	else if("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		// Same replacement as for a load, except that nothing is saved from here, because
	    		// expandPlaylist already asks the manager to save after expanding. The spinner is
	    		// hidden even when no list came back.
	    		boolean updateAudio = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) ? true : false;

	    		Playlist.PlaylistRepeatMode currentRepeater = getRepeatMode();
	    		Playlist.PlaylistShuffleMode currentShuffler = getShuffleMode();

	    		Playlist newPlaylist = Audio554957_PlaylistManager.getLoadedPlaylist();
	    		if (newPlaylist != null) {
	    			playlist = newPlaylist;
	        		playlist.repeatMode = currentRepeater;
	        		playlist.shuffleMode = currentShuffler;
	        		syncServicePlaylist(playlist);
		            refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateAudio) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
	    	}
	        else if("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
	        else if("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	// A missing status is ignored, and an unknown name makes valueOf throw; only an
	        	// expansion error changes the UI.
	        	String status_str = intent.getStringExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS");
	        	if (status_str != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(status_str);
		        	switch (status) {
			        	case ERROR_LOADING:
			        		break;
			        	case ERROR_SAVING:
			        		break;
			        	case ERROR_EXPANDING:
			        		hideRefreshProgress();
			        		break;
			        	default:
			        		break;
		        	}
	        	}
	        }
	    }
	}

	// Used to sync cache with newly loaded playlist
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; the task reads the playlist and both services through
		 * this reference.
		 */
		Audio554957 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;
			if (activity.playlist == null || activity.cacheService == null) {
				return Boolean.valueOf(update);
			}
			boolean fileCacheEnabled = ConnectivityChecker.isFileCacheEnabled();
    		boolean allowDownloading = ConnectivityChecker.isDownloadAllowed();
			// With the audio service bound, play states are reconciled as well; without it, only
			// the saved flags and the DOWNLOADED status are checked.
			if (activity.audioService != null) {
				boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist()) ? true : false;
				// When the service plays a different playlist, AudioItem.empty() stands in for the
				// current item, and the isPlayingCurrent checks below keep every entry from being
				// marked as playing.
				AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean currentAudio = item.isSameTrack(currentItem);
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// An entry marked saved loses that flag when its file is gone or the
							// file cache is disabled.
							if (cacheItem.saved) {
								boolean cacheFileIsAvailable = fileCacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
								if (!cacheFileIsAvailable) {
									activity.cacheService.setItemSaved(uri, false);
									update = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileIsAvailable = fileCacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
								if (cacheFileIsAvailable) {
									activity.cacheService.setItemSaved(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								update = true;
							}

							// Queued entries start downloading only when downloads are allowed and
							// the item is cacheable and not a live stream. Entries still marked
							// PLAYING or STREAMING become STOPPED once they are no longer the
							// service's current track.
							CacheItem.CacheState status = cacheItem.status;
							if (allowDownloading && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !currentAudio)) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								update = true;
							}
						}
						// The entry the service is on gets STREAMING, PLAYING or PAUSED from the
						// service's state. In any other state the entry keeps its status and the
						// loop moves on to the next item.
						if (isPlayingCurrent && currentAudio) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								playState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setItemStatus(uri, playState);
							update = true;
						}
					}
				}
			} else {
				// Without the service, saved entries whose file is still there and unsaved entries
				// that are not DOWNLOADED are skipped. Every other cached entry is changed and
				// counts as an update.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							boolean cacheFileIsAvailable = fileCacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
							if (cacheItem.saved) {
								if (cacheFileIsAvailable) {
									continue;
								}
								activity.cacheService.setItemSaved(uri, false);
							} else {
								if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheFileIsAvailable) {
									activity.cacheService.setItemSaved(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							update = true;
						}
					}
				}
			}

			return Boolean.valueOf(update);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A true result triggers a full redraw, since any row's cache state may have changed.
			if (!this.isCancelled() && ((Boolean) result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter<? extends ViewHolder> adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Runs CacheSyncTask once both the cache service and the playlist are there.
	private void syncCache() {
		// Needs both the cache service and the playlist; the cache connection and refreshList both
		// call this, so whichever arrives second starts the run.
		if (cacheService == null || playlist == null) return;
		// An earlier run is cancelled before the new one starts. It stops at its next isCancelled
		// check between items, and its result is not applied.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Static entry points that act on a given activity instance: they deliver loaded metadata to
	 * the info dialog, clear the pending request, reset the saved scroll offset, or remove the
	 * info dialog.
	 */
	static void deliverTrackInfo(Audio554957 activity, AudioItem item, StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	static void clearTrackInfoRequest(Audio554957 activity) {
		activity.trackInfoLoader = null;
		activity.pendingItem = null;
	}

	static void resetTrackInfoScroll(Audio554957 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void removeTrackInfoDialog(Audio554957 activity) {
		activity.removeDialog(DIALOG_AUDIO_TRACK_INFO);
	}

	/**
	 * True only when a non-empty file name resolves, through the cache service's path, to an
	 * existing file. It is false while the cache service is unbound; CacheSyncTask calls it from
	 * its background thread.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Builds share text for an item: the track text wrapped in R.string.listening_to ("Listening to
	 * ..."), or "" when the track text is empty. For example, title "Song", album "Best", no
	 * producer and year "1999" give the track text "Song (Best, 1999)". With only a producer "Prod"
	 * and the year, it is "Song (Prod, 1999)". A remote item then gets its URI after a space.
	 * Without a title the URI alone is used; with neither, the track text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String producer = item.producer;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasProducer = (producer != null && producer.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				trackText = title;
				if (hasAlbum || hasProducer || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasProducer) {
							trackText += ", " + producer;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else {
						if (hasProducer) {
							trackText += producer;
							if (hasYear) {
								trackText += ", " + year;
							}
						} else if (hasYear) {
							trackText += year;
						}
					}
					trackText += ")";
				}
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return trackText.length() == 0 ? "" : getString(R.string.listening_to, trackText);
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Any other type throws, so
	 * callers pass only the three types that setRingtone uses.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	// Request code for setting a ringtone
	private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
	// Request code for setting a notification sound
	private static final int PERMISSION_NOTIFICATION_REQUEST_CODE = 2;
	// Request code for setting an alarm sound
	private static final int PERMISSION_ALARM_REQUEST_CODE = 3;
	// Request code for the system write settings screen
	private static final int REQUEST_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing with back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before Android 6.0 (M) writing system settings needed no runtime grant, so true is returned;
	 * from M on the user must allow it on the system screen.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Preferences come first. When prefs are available, the stored name or OFF is used, so the
	 * playlist and service fallbacks run only if getSharedPreferences returned null. A stored
	 * string that is not a repeat mode name makes valueOf throw.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistRepeatMode mode = (prefs != null) ? Playlist.PlaylistRepeatMode.valueOf(prefs.getString(KEY_REPEATER, Playlist.PlaylistRepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default stored value.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistShuffleMode mode = (prefs != null) ? Playlist.PlaylistShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Pushes the mode to the service, the local playlist, the icon and the preferences in that
	 * order; commit writes synchronously. A toast shows only for a non-empty message, so menu
	 * callers pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEATER, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * Turning shuffle on reorders the local playlist and redraws the rows. The service's playlist
	 * is shuffled too, but only when there is no local playlist or the two orders differ.
	 * Switching to SEQUENTIAL only sets the mode here.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		    if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) playlist.shuffle();
			RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		Playlist sPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (sPlaylist != null) {
			sPlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && ((playlist == null) ? true : !sPlaylist.hasSameOrder(playlist))) sPlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * SEQUENTIAL, and any unmatched mode through default, resets the drawable and uses the
	 * secondary colour. SHUFFLE keeps the current drawable and tints it with the primary colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = secondaryColor;
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
			}
			shuffleIcon.setColorFilter(color, Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat drawable in the secondary colour. ONE_TRACK switches to the
	 * repeat-one drawable and ALL_TRACKS to the plain one, both in the primary colour. The final
	 * SRC_IN filter sets the visible tint.
	 */
	private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = secondaryColor;
			switch (mode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeColors.getColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
			}
			repeatIcon.setColorFilter(color, Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows only when playing is true and the service is on this screen's playlist;
	 * otherwise play shows. Each button is looked up again while its field is still null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = (playing && isPlayingCurrent());
		if (playButton == null) {
			playButton = findViewById(R.id.play); 
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the local current index, hands the whole playlist to the service and sends its play
	 * action with the index. Nothing happens when the adapter has no item at trackIndex or the
	 * service is unknown. When not bound, it binds with the same intent and lets
	 * onServiceConnected update the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? ((TrackListAdapter) adapter).getItem(trackIndex) : null;
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestoreState(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle or updateServiceState
			// look it up again.
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * True only when the service is known and the local playlist matches the service's one; a null
	 * service playlist is handed to matches as it is.
	 */
	private boolean isPlayingCurrent() {
		Playlist sPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		return (audioService != null && playlist != null && playlist.matches(sPlaylist)) ? true : false;
	}

	/**
	 * Remembers the first fully visible row (0 when no row is fully visible), the playback state
	 * and the current index in this activity's private preferences. refreshList scrolls back to
	 * that row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						ed.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise hands it the new playlist, starts a
	 * cache sync and scrolls to the saved row. With both the playlist and the service present it
	 * may then start playback. For example, an AutoPlayTrack of 3 plays when the service is
	 * stopped, or paused on another playlist. It is reset to -1 either way.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		syncCache();
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554957));
		} else {
			RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((TrackListAdapter) adapter).setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto play waits until both exist; onServiceConnected covers the case where the service
		// binds after the playlist is ready.
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			Playlist sPlaylist = audioService.getPlaylist();
			boolean isPlayingCurrent = playlist.matches(sPlaylist) ? true : false;
			boolean startPlaying = false;
			if (audioService.isStopped()) {
				startPlaying = true;
			} else if (audioService.isPaused() && !isPlayingCurrent) {
				startPlaying = true;
			}
			if (startPlaying) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!resumePending) return;
			Playlist sPlaylist = audioService.getPlaylist();
			boolean isPlayingCurrent = playlist.matches(sPlaylist) ? true : false;
			boolean startPlaying = false;
			if (audioService.isStopped()) {
				startPlaying = true;
			} else if (audioService.isPaused() && !isPlayingCurrent) {
				startPlaying = true;
			}
			if (startPlaying) {
				playTrack(0);
			}
		}
		// Make resume pending false even if autoPlay was not started
		resumePending = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. With this playlist
	 * current and a track loaded, the seek bar's max becomes the duration and its progress the
	 * position, and -1 from either shows as 0:00. In every other case everything resets to zero
	 * and the no-track title.
	 */
	private void updateServiceState() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the label only when no title view is cached
					// yet, or when the label is null or the no-track text. This keeps an error or
					// now-playing text in place.
					if ((titleView == null) || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPos = audioService.getCurrentPosition();
					String displayTime = null;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						displayTime = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
						displayTime = "0:00";
					}
					setCurrentTime(displayTime);
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						displayTime = TimeFormatter.format(totalDuration);
					} else {
						displayTime = "0:00";
					}
					setTotalTime(displayTime);
					if (audioService.isPlaying()) {
						// Starts the one-second ticker, which reposts itself only while the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				// The listener is replaced on every call. Only user drags seek, and only while
				// this playlist is the service's; the time label follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						 if (fromUser && (audioService != null)) {
							 if (isPlayingCurrent()) {
								 audioService.seekTo(progress);
							 }
							 setCurrentTime(TimeFormatter.format(progress));
						 }
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Makes the current time visible again, since the blinker may have left it invisible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Repeat and shuffle modes live in this named file, while the list position and current track
	 * are kept by savePlaylistState in getPreferences(MODE_PRIVATE).
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The playlist reaches the manager through its static setLoadedPlaylist slot rather than the
	 * intent, so that slot is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.SAVE", null, this, Audio554957_PlaylistManager.class);
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio554957_playlist.json");
	    Audio554957_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(intent);
	}

	/**
	 * maxAge, in milliseconds, is passed through to the manager. onCreate uses 0 while a
	 * track-info request or dialog is being restored, and one day otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.LOAD", null, this, Audio554957_PlaylistManager.class);
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio554957_playlist.json");
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager's shared slot with a playlist that has no tracks added but carries this
	 * screen's id, source, modes and owner class. It then asks the manager to fill it from the
	 * four resource arrays and save the result. The refresh spinner shows until PLAYLIST_EXPANDED
	 * or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554957_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
	    Audio554957_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554957_track_files);
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554957_track_titles);
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554957_track_descriptions);
		intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554957_track_types);
	    intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio554957_playlist.json");
	    intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a playlist, the new list takes over its current track and
		// playback state; a service playlist that matches neither the old nor the new list is left
		// untouched by the early return.
		if (audioService != null && newPlaylist != null) {
			Playlist sPlaylist = audioService.getPlaylist();
			if (sPlaylist != null) {
				Playlist.sync();
				// For a different matching instance, the service's own index is kept if it still
				// points at the playing item. Otherwise the item is searched by equality, then by
				// URI. For example, with index -1 while URI "b" plays and "b" is at index 1 of the
				// new list, index 1 becomes current.
				if (!sPlaylist.isSameAs(playlist)) {
					if (!sPlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = sPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(sPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied from the service whenever the service had a playlist, whether or not the
				// index was adjusted.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeString);
	}

	/**
	 * If the options menu is not built yet, refreshItem is null and progressPending records the
	 * request; onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshProgress() {
		progressPending = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			progressPending = false;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a later menu build shows no
	 * spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * statusText mirrors the label; other methods compare it against the no-track string, and
	 * onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * A single Toast instance is reused, and its text is replaced for each message.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * The dialog work is posted to handler, which belongs to the thread that created the activity,
	 * so callers need not be on that thread. The request fields are cleared at once, before the
	 * post runs.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_METADATA);
					// Without metadata only the item title is shown. With metadata, the song title
					// follows after a blank line, and a five-line server block is built: online
					// state, current and unique listeners, peak, maximum and bitrate.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;
						trackInfoShoutcast = (
							getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl + 
							getString(R.string.metadata_bitrate, metadata.bitrate)
						);
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
					String action = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.reportEvent(getActivityTypeForAnalytics(), "Show Track Info", action);
				}
			});
		}
	}

	/**
	 * True for any non-null URI other than lastBadHtml; live-stream metadata is fetched only for
	 * such URIs.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml)) ? true : false;
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult resumes the ringtone flow. Declining or cancelling clears the
	 * pending values, so a later result does nothing.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zalmeno.didikempot.offline"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_REQUEST_CODE);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554957_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The layout must contain the music_controls stub and the recycler view, because onCreate uses
	 * the recycler without a null check.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Second step of the ringtone flow, after write-settings access: writing needs external
	 * storage permission. Without it, either a rationale dialog or the system prompt appears, and
	 * the request finishes in onRequestPermissionsResult with pendingTrackIndex. With it, the
	 * ringtone is set at once for the type that requestCode selects.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				final String confirmMsg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored pendingRequestCode is the request code, so the result
								// is routed back to the matching ringtone type.
								ActivityCompat.requestPermissions(Audio554957.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(confirmMsg, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		switch (requestCode) {
			case PERMISSION_RINGTONE_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after the direct path too, so no stale request waits for a result.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Counts as phone-capable when getSystemService returns no TelephonyManager or the phone type
	 * is anything but NONE; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks in order that external storage is mounted, the playlist exists, the index is valid,
	 * the item is not a live stream and, for TYPE_RINGTONE, a phone is present. Each failure shows
	 * a long toast and stops. SetRingtoneService does the actual work, given the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		// Make sure we have a storage device first
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 means no colour was given: the toolbar theme's primary colour is made vivid and used, or
	 * without a theme the previous primaryColor stays. secondaryColor starts equal to primary and
	 * is derived from the theme when one exists. Transport buttons, title and times get primary;
	 * the shuffle and repeat indicators get secondary.
	 */
	private void applyColorTheme(int primaryVividColor) {
		if (primaryVividColor == -1) {
			int colorTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				final int primaryColor = ThemeColors.getPrimaryColor(this, colorTheme);
				primaryVividColor = ThemeColors.getVividColor(primaryColor);
				this.primaryColor = primaryVividColor;
			}
		} else {
			this.primaryColor = primaryVividColor;
		}
		secondaryColor = primaryColor;
		int colorTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			int primaryColor = ThemeColors.getPrimaryColor(this, colorTheme);
			secondaryColor = ThemeColors.getSecondaryColor(primaryColor, this.primaryColor);
		}
		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) playImageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) titleTextView.setTextColor(this.primaryColor);
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) currentTimeTextView.setTextColor(this.primaryColor);
		ImageView prevImageView = findViewById(R.id.prev);
		if (prevImageView != null) prevImageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
		ImageView nextImageView = findViewById(R.id.next);
		if (nextImageView != null) nextImageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) shuffleImageView.setColorFilter(secondaryColor, Mode.SRC_IN);
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) repeatImageView.setColorFilter(secondaryColor, Mode.SRC_IN);
		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) totalTimeTextView.setTextColor(this.primaryColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainedInstance = false;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Created together with the activity, so runnables posted to it run on the thread that built
	 * the activity.
	 */
	private final Handler handler = new Handler();

	private Toast toast = null;

	private String statusText;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it keeps pointing at the last
	 * bound service after onStop unbinds.
	 */
	private AudioService audioService;

	/**
	 * Set to null in onStop and looked up again by updateServiceState or the Stopped broadcast;
	 * the broadcast and ticker checks skip work while it is null.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * -1 means no source is chosen yet; onCreate fills in the default, and the share fallback text
	 * uses its name.
	 */
	int sourceId = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starting colours until applyColorTheme sets the themed primary and secondary values.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int swatchColor;

	/**
	 * serviceBound turns true on connection; bindPending is true from the bind request until
	 * onStop. Together they keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindPending = false;

	/**
	 * syncCache needs both the cache service and the playlist before it starts a task.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;

	/**
	 * Feature switches for the context menu entries and for the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean playlistExpandable;
	private boolean resumePending;
	/**
	 * -1 means no ringtone request is waiting; both are set before asking for a permission and
	 * read back when the result arrives.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Visibility that the blinker's next tick will apply to the current time.
	 */
	private boolean blinkVisible = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheStatusListener pendingLoader;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick applies the stored visibility and then flips it, so the time
				// alternates between shown and hidden.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// A -1 position is written to the seek bar as it is, while the label shows
					// 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					// Reposts itself only while playing, so the ticking ends by itself on pause or
					// stop; updateServiceState starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Track-info dialog state, kept in fields so that onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; onSaveInstanceState parcels it, and onCreate treats a
	 * restored one as an update in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Read by isNewHtml and restored from saved state; volatile makes a write from any thread
	 * visible to later reads.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	/**
	 * True while a spinner was requested before the refresh menu item existed.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; set only for an expandable playlist.
	 */
	private boolean needRefresh;

	// Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    private MenuItem refreshItem;

	/**
	 * On connection the cache service switches to audio_cache.dat and merges the file named by
	 * CACHE_FILENAME_PREV into it, then a sync runs. syncCache does nothing until the playlist
	 * also exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeFile(CACHE_FILENAME_PREV);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * After connection the UI is synced, blinking resumes for a paused current track, and the
	 * playlists are reconciled. An empty or missing service playlist is replaced by the local one.
	 * A matching one replaces the local instance, so both sides then share one object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updateServiceState();
            if (audioService != null) {
                if (isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                	if (blinker != null) blinker.start();
                }
            }
        	if (playlist != null && audioService != null) {
           		Playlist audioPlaylist = audioService.getPlaylist();
           		boolean invalidPlaylist = true;
           		if (audioPlaylist != null) {
           			invalidPlaylist = audioPlaylist.size() == 0;
           		}
           		if (invalidPlaylist) {
           			audioService.setPlaylist(playlist);
           			audioService.startPosition = 0;
           			audioService.setRestoreState(false);
           		} else {
               		if (playlist.matches(audioPlaylist)) {
               			// Use the service's playlist instance
               			playlist = audioPlaylist;
               			audioService.startPosition = 0;
               			audioService.setRestoreState(false);
               			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
               			if (adapter != null) {
               				adapter.setPlaylist(audioPlaylist);
               			}
               		}
           		}
           		// Here an AutoPlayTrack plays whatever state the service is in, unlike the check
           		// in refreshList.
           		if (autoPlayTrack >= 0) {
           			playTrack(autoPlayTrack);
           			autoPlayTrack = -1;
           			resumePending = false;
           		} else if (resumePending) {
           			playTrack(0);
           			resumePending = false;
           		}
        	}
    		updateShuffleIcon(getShuffleMode());
    		updateRepeatIcon(getRepeatMode());
        }

		@Override
        public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	private static final String PREFS_NAME = "com.zalmeno.didikempot.offline.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEATER = "REPEAT_MODE";

	/**
	 * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
	 */
	static final int DIALOG_AUDIO_TRACK_INFO = 2;
	static final int DIALOG_GETTING_METADATA = 3;
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Merged into audio_cache.dat each time the cache service connects.
	 */
	private static final String CACHE_FILENAME_PREV = "Audio554957_cache.dat";
	/**
	 * Id carried by every playlist this screen builds or seeds for expansion.
	 */
	private static final String PLAYLIST_ID = "Audio554957/playlist_997864_804144_554957";

	int rotation = -1;
	/**
	 * -1 for none; taken from the AutoPlayTrack intent extra and reset after the first playback
	 * attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates the controls stub, wires every control to onClick, sets up the list, restores
	 * dialog and title state and obtains a playlist. When the manager is idle, an expandable
	 * playlist is loaded and arrives by broadcast, while a plain one is built at once from the
	 * resource arrays. When the manager is busy, only the refresh state is restored and its
	 * broadcast is awaited.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554957_activity_title);
	    ViewStub viewStub = findViewById(R.id.music_controls);
	    if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.music_controls);
	        // With NO_ID the inflated root keeps the id from its own layout instead of taking one
	        // from the stub.
	        viewStub.setInflatedId(View.NO_ID);
	        View inflatedView = viewStub.inflate();
	        if (inflatedView == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
	    }
	    if (playButton == null) {
		    playButton = findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null) {
		    pauseButton = findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
	    }
		ImageButton imageButton = findViewById(R.id.prev);
	    if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
	    }
		imageButton = findViewById(R.id.next);
	    if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
	    }
	    imageButton = findViewById(R.id.indicator_shuffle);
	    if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
	    }
	    imageButton = findViewById(R.id.indicator_repeat);
	    if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
	    }
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default source, since sourceId starts at -1.
        if (sourceId == -1) {
        	sourceId = StationNames.getDefaultSourceId(this);
        }

        boolean updatingPlaylist = false;
        if (savedInstanceState != null) {
        	trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// A restored track-info dialog or a pending info request counts as an update in
        	// progress, which forces a max age of 0 below.
        	updatingPlaylist = trackInfoShowing;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
	        	updatingPlaylist = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) setTrackTitle(statusText);
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        if (!Audio554957_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio554957_track_types, R.array.Audio554957_track_files);
        	if (playlistExpandable) {
        		needRefresh = true;
        		// For example, a fresh launch passes DAY_IN_MILLIS (86,400,000 ms), while
        		// recreation with the info dialog open passes 0.
        		long maxAge = (trackInfoShowing || updatingPlaylist) ? 0 : DateUtils.DAY_IN_MILLIS;
        		loadPlaylist(maxAge);
        	} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				builder = builder.addTracks(this, R.array.Audio554957_track_files, R.array.Audio554957_track_titles, R.array.Audio554957_track_descriptions, R.array.Audio554957_track_types);
		        builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
        	}
        } else {
        	if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio554957_track_types, R.array.Audio554957_track_files);
        		// On a fresh create the expandable flag is computed here; after recreation it
        		// comes from the saved state instead.
        		needRefresh = playlistExpandable;
        	}
        	if (Audio554957_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

	    // Records the display rotation at creation time in the rotation field.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	rotation = display.getRotation();
	    }

	    // Applies theme colours now; onToolbarSwatchReady applies a swatch later, when one becomes
	    // available.
	    applyColorTheme(-1);
    }

	/**
	 * Share is pinned as an always-visible action or removed. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested earlier appears now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both ways
	 * of closing it clear trackInfoShowing. Cancelling the metadata progress dialog cancels the
	 * running loader and clears the request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
		Context context = this;
	    switch (id) {
			case DIALOG_AUDIO_TRACK_INFO:
				trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
					.create();
				break;
			case DIALOG_GETTING_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
	    }
        return dialog;
    }

	/**
	 * Runs each time a managed dialog is shown. The info dialog gets five sections, and any
	 * section with an empty value has its heading, divider and text hidden. The progress dialog
	 * starts the fetch for pendingItem: stream metadata for a live stream with a new URI, asset
	 * metadata for an asset, file metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_AUDIO_TRACK_INFO) {
			if (trackInfoShowing && (trackInfoView != null)) {
				TextView text = null;
		        text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View layout = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
		        text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) layout.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				layout = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
		        text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) layout.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				layout = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
		        text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) layout.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				layout = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
		        text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) layout.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				layout = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
		        text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier could be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (layout != null) layout.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_METADATA) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						TrackInfoTask.IConsumer consumer = new TrackInfoTask.IConsumer() {
							@Override
							public void consume(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						StreamMetadataTask loader = new StreamMetadataTask(consumer);
						loader.setListener(new Audio554957$16(this, item));
						trackInfoLoader = loader;
						loader.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
					return;
				} else {
					TrackInfoTask.IConsumer consumer = new TrackInfoTask.IConsumer() {
						@Override
						public void consume(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask loader = new AssetMetadataTask(consumer);
						loader.setCallback(new Audio554957$17(this, item));
						loader.setFallback(new Audio554957$18(this, item));
						trackInfoLoader = loader;
						try {
							String filename = item.uri;
							String path = playlist.folder;
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder gives "a.mp3".
							String fileWithPath = ((path == null || "".equals(path)) ? filename : (path + "/" + filename));
							// openFd throws IOException when the asset is missing or stored
							// compressed; that path clears the request and closes the progress
							// dialog.
							final AssetFileDescriptor pfd = getAssets().openFd(fileWithPath);
							loader.execute(new AssetFileDescriptor[] {pfd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_METADATA);
										Analytics.reportEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (file not found)");
									}
								});
							}
						}
					} else {
						FileMetadataTask loader = new FileMetadataTask(consumer);
						loader.setCallback(new Audio554957$17(this, item));
						loader.setFallback(new Audio554957$19(this));
						trackInfoLoader = loader;
						loader.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item, for example after a cancel, the progress dialog is closed
				// again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_METADATA);
						}
					});
				}
				Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the dialog fields, the info dialog's current scroll offset, the refresh flags and the
	 * title under the keys that onCreate reads back. pendingItem is parcelled only when set.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    	if (trackInfoShowing && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, unless it is already bound or binding, and the cache service. It
	 * registers the three local receivers and then syncs the controls with whatever audioService
	 * holds until the connection callback runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stays true until onStop, so a second onStart before the connection does not
        // bind again.
        if (!serviceBound && !bindPending) {
        	bindPending = true;
			Intent intent = new Intent("com.zalmeno.didikempot.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register for broadcast events
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmeno.didikempot.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.zalmeno.didikempot.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalmeno.didikempot.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalmeno.didikempot.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalmeno.didikempot.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
	   }
	   if (ringtoneReceiver == null) {
		   IntentFilter filter = new IntentFilter("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_SET");
		   filter.addAction("com.zalmeno.didikempot.offline.SetRingtoneService.ERROR");
		   filter.addCategory(Intent.CATEGORY_DEFAULT);
		   ringtoneReceiver = new SetRingtoneReceiver();
		   if (ringtoneReceiver != null) {
			   localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		   }
	   }
	   if (playlistReceiver == null) {
		   IntentFilter filter = new IntentFilter("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_LOADED");
		   filter.addAction("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		   filter.addAction("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_SAVED");
		   filter.addAction("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		   filter.addAction("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.ERROR");
		   filter.addCategory(Intent.CATEGORY_DEFAULT);
		   playlistReceiver = new PlaylistManagerReceiver();
		   if (playlistReceiver != null) {
			   localBroadcastManager.registerReceiver(playlistReceiver, filter);
		   }
	   }

	   updateServiceState();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding. It then cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
    	super.onStop();
		if (playlistExpandable) {
			boolean waitForSave = Audio554957_PlaylistManager.isSavingOrExpanding(this) ? true : false;
			if (!waitForSave) savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
    		serviceBound = false;
    		bindPending = false;
    	}
		// onStart binds the cache each time, so it is released whether or not it has connected.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
	    if (audioServiceReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
	    // Dropped so that the next updates look the views up again after a restart.
	    titleView = null;
	    seekBar = null;
	    hideRefreshProgress();
    }

	/**
	 * Cancels any running info loader; audioService is cleared here and nowhere else.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and current track are saved on every pause, so refreshList can scroll back
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when it is on this playlist; otherwise they only
	 * move the local index and redraw. Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View v) {
		Intent startServiceIntent = null;
		if (v != null) {
			int resId = v.getId();
			if (resId == R.id.play) {
				if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.startPosition = 0;
			    	startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	startServiceIntent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			    	startServiceIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
			    	startService(startServiceIntent);
					getEventName();
				    getActivityTitleForAnalytics();
				    Analytics.trackEvent("Audio", "Play", "Audio554957");
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
			    	startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			} else if (resId == R.id.prev) {
				// isPlayingCurrent is true only with a known service, so audioService is not null
				// in this branch.
				if (isPlayingCurrent()) {
					startServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				} else {
		    		if (playlist != null) {
		    			playlist.previous();
		    			RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
		    			if (adapter != null) adapter.notifyDataSetChanged();
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			} else if (resId == R.id.next) {
				if (isPlayingCurrent()) {
					startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				} else {
		    		if (playlist != null) {
		    			playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
		    			RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
		    			if (adapter != null) adapter.notifyDataSetChanged();
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			} else if (resId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat) {
				Playlist.PlaylistRepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio554957");
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track index; onContextItemSelected reads both back. The
	 * ringtone entry appears only on a device with a phone.
	 */
	@Override
	public void onItemCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	// Builds the intent that starts playback of the track once it has been cached
	private PendingIntent createIntentsForPlayWhenCached(int trackIndex, String trackTitle) {
		// Two separate request codes from IdGenerator keep these PendingIntents from being merged
		// with each other or with earlier ones. The PLAY intent carries the index, the playlist
		// id, the manager's preference name, an optional title and a PendingIntent that reloads
		// the playlist file.
		int requestCode = IdGenerator.next();
		Playlist currentPlaylist = playlist;
		Intent queue = new Intent("com.zalmeno.didikempot.offline.audio.action.PLAY", null, this, AudioService.class);
		queue.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", trackIndex);
		queue.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
		if (currentPlaylist != null) queue.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_ID", currentPlaylist.id);
		queue.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio554957_PlaylistManager.getPreferencesName());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			queue.putExtra("com.zalmeno.didikempot.offline.extra.TITLE", trackTitle);
		}
        Intent loadPlaylist = Audio554957_PlaylistManager.createLoadIntent(this, "Audio554957_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
		queue.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return PendingIntent.getService(this, requestCode, queue, 0);
	}

	/**
	 * The item id is the track index, and the group id selects the action. Groups 1 to 3 check
	 * settings access before the permission flow. Groups 11 to 19 are cache and playback actions,
	 * which fall back to an AudioCacheService intent when the cache service is unbound. Known
	 * groups that cannot act still return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int ix = aItem.getItemId();
		// An item without a track index is passed straight to the base class.
		if (ix == -1) {
			return super.onContextItemSelected(aItem);
		}
		int groupId = aItem.getGroupId();
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_RINGTONE_REQUEST_CODE, ix);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, ix);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_NOTIFICATION_REQUEST_CODE, ix);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST_CODE, ix);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_ALARM_REQUEST_CODE, ix);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST_CODE, ix);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(ix);
				        if (item != null) {
				        	String playingText = buildNowPlayingText(item);
							// An item that yields no text is shared as listening to the current
							// source's name.
							if (playingText.length() == 0) {
								playingText = getString(R.string.listening_to, StationNames.getSourceName(this, sourceId));
							}
				        	sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
		     case 6:
		    	 if (playlist != null) {
			    	 AudioItem pendingInfoItem = playlist.getItem(ix);
			    	 if (pendingInfoItem != null) {
			    		 pendingInfoItem.type.isLiveStream();
			    		 pendingItem = pendingInfoItem;
			    		 showDialog(DIALOG_GETTING_METADATA);
			    	 }
		    	 }
		    	 return true;
			// Downloads the track and hands the cache service a PendingIntent that plays it once
			// cached.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(ix);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						PendingIntent playIntent = createIntentsForPlayWhenCached(ix, item.title);
						if (playIntent != null) {
							if (cacheService != null) {
				    			cacheService.startDownload(item.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", item.uri);
								intent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", true);
								intent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio554957");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(ix);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
							return true;
						}
						Intent intent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", item.uri);
						intent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(ix);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(ix);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio554957");
				return true;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only on the service's current track of this playlist; for
					// any other row the case does nothing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ix)) {
						audioService.startPosition = 0;
						audioService.setRestoreState(false);
				    	Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startServiceIntent);
						return true;
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ix)) {
						audioService.startPosition = 0;
						audioService.setRestoreState(false);
				    	Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startServiceIntent);
						return true;
					}
				}
				break;
			// Rewind: the current track seeks to 0 and its stored progress resets. For any other
			// row only the stored progress resets, and only while the cache is bound. For example,
			// with row 2 current, choosing row 2 seeks, while choosing row 5 only clears its
			// progress.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean playNow = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ix);
					boolean updateList = false;
					if (playNow) {
						audioService.startPosition = 0;
						audioService.setRestoreState(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(ix), 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(ix), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter<? extends ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(ix);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCache(item.uri);
						} else {
							Intent intent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
		}
		return true;
	}

	/**
	 * For an expandable playlist the manager's last status is read back: EXPANDED leads to a new
	 * expansion, SAVED to a reload with a one-day max age, and any other status to nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio554957_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; an unmatched
	 * repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem((getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistRepeatMode mode = getRepeatMode();
				int actionId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						actionId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						actionId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(actionId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled ids and passes the rest to the base class. The shuffle entries
	 * leave handled false, so they reach the base class after changing the mode. Repeat entries
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		int id = aItem.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.stop:
			    if (audioService != null) {
			    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
		        break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
			    getActivityTitleForAnalytics();
		        Analytics.trackEvent("Audio", "Refresh", "Audio554957");
		        Analytics.reportEvent("Audio", "Refresh", null);
		        handled = true;
		        break;
			// With a track in the service, the text is its title in listening_to, skipping the
			// no-track text, plus the URI for remote items. Without one, the local current item is
			// formatted by buildNowPlayingText. If both give nothing, the source name is used.
			case R.id.share:
				String playingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (playingText.length() > 0) playingText += " ";
						playingText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, StationNames.getSourceName(this, sourceId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(sendIntent);
                handled = true;
                break;
			// Only shows a toast; the list does not scroll.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(aItem);
		}
		return true;
	}

	/**
	 * Returning from the write-settings screen continues the ringtone flow only if access is now
	 * granted and a request is still pending; a refusal clears the pending values.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A grant sets the ringtone for the stored track index. The pending values are cleared
	 * afterwards for every request code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode)
		{
			case PERMISSION_RINGTONE_REQUEST_CODE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A primaryColor of -1 leaves the controls' background alone. The swatch is passed on, and a
	 * -1 swatch makes applyColorTheme fall back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatch) {
		if (primaryColor != -1) {
			this.swatchColor = primaryColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyColorTheme(swatch);
	}

}
