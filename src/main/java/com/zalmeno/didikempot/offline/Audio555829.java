/*
 * Shows one fixed audio playlist in a RecyclerView with a control bar, and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. onCreate must run
 * before onStart: it creates the LocalBroadcastManager, builds or requests the playlist, and wires
 * the controls. onStart then binds the audio and cache services and registers three local
 * receivers, and onStop releases them again. Playback changes come back through the service
 * connection and AudioServiceReceiver, which repaint the seek bar, the time labels, the title and
 * the play/pause buttons. Loading, expanding and saving go through Audio555829_PlaylistManager,
 * which gets the playlist from a static setter and answers with broadcasts that replace the
 * playlist field and pass it back to the service. Row context menus set sounds after permission
 * checks, share tracks, fetch track info in background tasks, and control caching; shuffle and
 * repeat modes persist in shared preferences.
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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * Serves as its own button click listener and as the adapter's row-click and row-context-menu
 * listener; setupAdapter passes this instance to TrackListAdapter for all three roles, so row
 * events land in onItemClick and onItemCreateContextMenu below.
 */
public class Audio555829 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed showDialog/removeDialog calls. GETTING_TRACK_INFO_DIALOG is the
     * indeterminate progress dialog, and its onPrepareDialog starts the metadata fetch.
     * SHOW_TRACK_INFO_DIALOG shows the result that the fetch gathered into the trackInfo* fields.
     */
    protected static final int SHOW_TRACK_INFO_DIALOG = 2;
    protected static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Action codes for the three sound targets. They are also passed as permission request codes,
     * so onRequestPermissionsResult switches on the same values to pick TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    protected static final int SET_RINGTONE_CODE = 1;
    protected static final int SET_NOTIFICATION_SOUND_CODE = 2;
    protected static final int SET_ALARM_SOUND_CODE = 3;

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultSourceId; the share paths
     * use it to name the source when a track yields no listening text.
     */
    int appNameRes = -1;

    /**
     * Static and shared by all instances; isParentReachable asks it with the "material" key
     * whether up-navigation has a parent to return to.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;

    // Callback parameters used in onRequestPermissionsResult
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means nothing is pending. The setters store the action code (a
     * SET_*_CODE) in pendingRequestCode and the list position in pendingTrackIndex, and
     * onActivityResult passes them back in that order.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Default value only; onStart overwrites it on every start from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These view references are looked up lazily by the helpers that use them. onStop clears
     * trackTitleView and seekBar, so they are found again after the next start.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * A single Toast reused by showToast, so that quick shuffle or repeat toggles replace the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int defaultIconColor = 0xDFFFFFFF; // White is default for toolbar items.
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors resets it
     * each time it recomputes defaultIconColor.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart checks both to avoid a second bind, and onStop unbinds when
     * either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created while the activity is built, so posted runnables run on the main thread;
     * showTrackInfo and the asset failure path post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Connection for AudioService. Each connect refreshes the controls, reconciles the two
     * playlists and runs any pending autoplay; a disconnect only clears serviceBound and keeps the
     * last audioService reference.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder exposes the service through serviceReference, and get() can return null,
            // which is why audioService is null-checked before every use below.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handoff, so the controls first show whatever the service
            // was already doing.
            refreshPlaybackUi();
            // A paused track of this playlist blinks its current-time label, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingPlaylist() && (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty or missing service playlist receives ours. A matching one replaces our
            // copy, so the activity and the service share one object with the service's current
            // index and state, and the adapter is pointed at it. A different non-empty playlist is
            // left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestoreState(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestoreState(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index from the launching intent wins over
                // autoPlayPending, which starts at track 0. Both are cleared here, so autoplay
                // happens at most once for this connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators come from the saved preferences and not from the service, so they
            // agree with the options menu checks.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private AudioCacheStatusListener metadataTask;

    private boolean cacheServiceBound;
    /**
     * Connection for AudioCacheService. The cache files are set up first, and then a cache sync
     * starts; the sync does nothing until a playlist also exists.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat as the service's current file and then passes this screen's
            // Audio555829_cache.dat to mergeFile, in that order, before any cache state is read.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio555829_cache.dat");
            // Needed because setupAdapter may already have run before this connection existed. In
            // that case its own startCacheSync call found no service and did nothing.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    /**
     * Replaced wholesale by manager broadcasts, by onCreate for non-expandable lists, and by
     * onServiceConnected when the service holds a matching list. It can stay null until the first
     * load finishes, so every user checks it.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. The Stopped and NOW_PLAYING paths compare it with the
     * no_track string to decide whether to blank the title, and onSaveInstanceState stores it.
     */
    private String statusText;

    /**
     * These flags gate both the context menu entries and the handling in onContextItemSelected.
     * All four start true and nothing in this class turns them off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    // Decides whether the options menu pins Share to the toolbar or removes it.
    private boolean showShareItem = true; // On by default.

    /**
     * Set false in onCreate; setupAdapter and onServiceConnected start track 0 when it is true and
     * then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    private boolean needRefreshAction; // Controls whether to show the refresh action item.
    /**
     * True when the track resources describe a playlist that the manager must expand. It decides
     * whether onCreate loads a saved copy, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * True while the info dialog is meant to be up; the dialog's OK and cancel listeners clear it.
     * It is saved so that a recreated activity refills the dialog and skips the day-old cache on
     * reload.
     */
    boolean showingTrackInfo;

    /**
     * The track info dialog's contents are kept in fields so onSaveInstanceState can store them
     * and onPrepareDialog can refill a freshly inflated view. trackInfoScrollY restores the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending; onSaveInstanceState
     * stores it, and onCreate then treats track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * URI of the last stream whose metadata came back null or empty. onPrepareDialog skips the
     * network fetch for that URI and shows the basic info at once, and the field survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Track to autoplay, read in onCreate from the AutoPlayTrack intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Keep track of display rotation
    private int displayRotation = -1;

    /**
     * Remembers that startRefreshProgress was called before the menu existed. onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the menu is created, and also when the refresh action is removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;

    /**
     * True only for a non-null URI that differs from lastBadHtml. With lastBadHtml = "a", the URI
     * "b" gives true, and "a" or null gives false.
     */
    private boolean isNewBadHtml(String uri) {
        boolean valid = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            valid = true;
        }
        return valid;
    }

    /**
     * Delegates to the shared NavigationHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts. Any other value
     * throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeName(int ringtoneType) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text and then reused
     * through setText, so each call replaces the message on screen instead of stacking a new
     * toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback bar. Play, pause, prev, next and the time and title texts get
     * defaultIconColor; the shuffle and repeat indicators start in inactiveIconColor.
     */
    private void applyThemeColors(int iconColor) {
        int theme;
        // -1 means no explicit color: the toolbar theme's primary color, made vivid, becomes the
        // icon color. If the theme attribute does not resolve, the previous defaultIconColor,
        // white at first, is kept.
        if (iconColor == -1) {
            theme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultIconColor = ThemeColors.getVividColor(ThemeColors.getPrimaryColor(this, theme));
            }
        } else {
            defaultIconColor = iconColor;
        }
        inactiveIconColor = defaultIconColor;
        // inactiveIconColor equals the default color unless the toolbar theme resolves, in which
        // case it comes from getSecondaryColor. updateShuffleIcon and updateRepeatIcon use it for the
        // off states.
        theme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeColors.getSecondaryColor(ThemeColors.getPrimaryColor(this, theme), defaultIconColor);
        }
        ImageView imageView;
        // Each control is optional in the inflated layout, so every lookup is null-checked and a
        // missing view is simply skipped.
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service is on our playlist, so a service playing another screen's list still shows play
     * here. Both buttons are cached on first lookup.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repaints all controls from the service. With no service, or with the service on a foreign
     * playlist, it disables the bar, resets the times to 0:00, shows no_track, stops blinking and
     * redraws the rows. The seek bar is looked up again on every call, because onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is overwritten only when no title view is cached yet, or when the
                    // text shown is the no_track placeholder, so a status or error text already on
                    // screen is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    String formatted;
                    // -1 from getCurrentPosition means no position is known, so the bar and label fall
                    // back to 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTime(formatted);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        formatted = TimeFormatter.format(duration);
                    } else {
                        formatted = "0:00";
                    }
                    setTotalTime(formatted);
                    // The once-a-second updater is scheduled only while the service is playing,
                    // and progressRunnable reposts itself only under the same condition.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. setProgress calls made in code also fire
                // onProgressChanged, but with fromUser false, so only drags move the player. When
                // the service is on another list, a drag updates the label and does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                // User dragged the slider so seek to this position.
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormatter.format(progress);
                            setCurrentTime(formatted);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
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
                resetBlink();
                // The rows may still mark a track of this playlist as playing, so they are redrawn
                // once playback no longer belongs to it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that matches ours. Most UI updates and
     * the prev and next buttons depend on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the share text for a track. For title "Song", artist "Ann", no album and year "1999",
     * the inner text is "Song (Ann, 1999)"; a stream then gets a space and its URL appended.
     * Without a title the URL alone is used, and without either the result is empty; a text goes
     * through R.string.listening_to.
     */
    private String getListeningText(AudioItem item) {
        String listeningToText = "";
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.producer;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present go inside the parentheses, separated by commas:
                // an album alone gives "Song (Best)", and album plus year gives "Song (Best,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                // Remote items also carry their URI after a space. Local asset or file items only
                // get the descriptive text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningToText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }
        // An empty result stays "" instead of becoming the bare listening_to template, so callers
        // can detect it and fall back to the source name.
        return listeningToText.length() == 0 ? "" : getString(R.string.listening_to, listeningToText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service
     * holds a playlist matching ours, and it is registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // The service has not loaded or the service is playing something not in this
                // Audio555829 so we don't care.
                return;
            }
            if ("com.zalmeno.didikempot.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.STATE");
                intent.getIntExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the service must send one of
                // the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // The seek bar may not have been looked up yet here, so it is found on demand.
                    // The title is blanked only when it shows a real track; the no_track
                    // placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the new title and the pause button while the track prepares, and
                    // resets position and blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi also reschedules progressRunnable, which stopped reposting
                    // while the player was not playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Starting the blinker makes the current-time label alternate visible and
                    // invisible; every other state calls resetBlink to stop it and leave the label
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every recognized or unrecognized state, so their
                // display follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalmeno.didikempot.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Only an already looked-up seek bar is moved; before the first refresh the field
                // is null and the position is dropped.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.zalmeno.didikempot.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String formatted = TimeFormatter.format(progress);
                    setCurrentTime(formatted);
                }
            } else if ("com.zalmeno.didikempot.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusMessage = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.NOW_PLAYING_TEXT");
                // Empty text turns into no_track. Non-empty text is blanked while the service is
                // stopped and a real title is showing, which matches what the Stopped branch does.
                if (statusMessage == null || statusMessage.length() == 0) {
                    statusMessage = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        statusMessage = "";
                    }
                }
                setTrackTitle(statusMessage);
            } else if ("com.zalmeno.didikempot.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.ERROR_MESSAGE");
                // Error text replaces the title; a null message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalmeno.didikempot.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceMatchesPlaylist is computed before the playlist field is replaced, so it
            // compares the service with the previous playlist; a service without any playlist also
            // counts as a match.
            if ("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMatchesPlaylist = (audioService != null &&
                                                  (audioService.getPlaylist() == null ||
                                                   audioService.getPlaylist().matches(playlist))
                                                 );
                Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the result over through its static current playlist rather
                // than through the broadcast.
                Playlist loadedPlaylist = Audio555829_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list's own modes are overridden by the saved preferences, so the
                    // UI and the service follow what the user last picked.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Saving right after a load also makes this object the manager's current
                    // playlist again.
                    savePlaylist();
                    // syncServicePlaylist returns early when the service's list does not match the
                    // loaded one; this step still hands the list over when the service was empty
                    // or held the previous list.
                    if (serviceMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except there is no save here, because
                // expandPlaylist already asked the manager to save after expanding, and no control
                // refresh; it ends by stopping the refresh spinner even when no playlist came
                // back.
                boolean serviceMatchesPlaylist = (audioService != null &&
                                                  (audioService.getPlaylist() == null ||
                                                   audioService.getPlaylist().matches(playlist))
                                                 );
                Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio555829_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (serviceMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand failure stops the spinner; load and save errors are ignored.
                // valueOf throws on a status name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service, or without a loaded list, nothing is handed over; a service without a
        // playlist receives the loaded one directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service already holds this very playlist, no index work is needed.
                // Otherwise the loaded list must match the service's list, or the method returns
                // without handing anything over.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // loaded list, first as an item and then by URI. For example, an index of -1
                    // while track URI u plays leads to indexOfUri(u).
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, so savePosition and the
                // rows agree with the player.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside touches, which click neither button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Stores the request first so that the permission callbacks know the track. Without
     * WRITE_EXTERNAL_STORAGE it either shows an explanation (when the system asks for a rationale)
     * or requests the permission at once; the answer arrives in onRequestPermissionsResult with
     * the action code as request code. With the permission already granted it applies the sound
     * now and clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555829.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_CODE:
                    // Set ringtone.
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_CODE:
                    // Set notification sound.
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_CODE:
                    // Set alarm sound.
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the inflated info view from the trackInfo* fields. Artist, album, year,
     * trackInfoShoutcast and description each have a heading, a divider line and a text, and all
     * three are hidden when the value is null or empty. A missing title shows track_has_no_title
     * instead.
     */
    private void showBasicAndroidTrackInfo() {
        if (trackInfoView != null) {
            TextView textView;
            View header, line;
            String title = null;
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title = trackInfoTitle;
            } else {
                title = getString(R.string.track_has_no_title);
            }
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }
            header = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the new description has been laid
                    // out; scrolling at once would be limited by the old content height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the pending-fetch fields at once, then on the main thread closes the progress dialog,
     * builds the title and the stream statistics, and opens the info dialog. Artist, album and
     * year are always emptied here, and the scroll starts at the top. Callers may run on any
     * thread, because only the posted runnable touches views.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // counts as "no metadata".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The current song follows a blank line: item title "Radio" and song
                        // "Song" give "Radio", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (a status of 0 means offline), current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    // The analytics label depends on whether this URI differs from lastBadHtml,
                    // which the stream callback may have just set to this very URI.
                    Analytics.reportEvent("Audio", "Show Track Info",
                            (isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes use inactiveIconColor, and SHUFFLE uses defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                                             getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only recolors and keeps whatever drawable is already set; the other
                    // cases reset the drawable to the shuffle icon.
                    imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().
                                             getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, redraws the list, updates the icon,
     * persists PLAYLIST_MODE and optionally shows a toast. Switching to SEQUENTIAL only sets the
     * flag, and nothing is reordered here.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String text) {
        // Set the new mode in the playlist and shuffle if necessary.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // If there is a service, set the new mode in the service's playlist too.
        Playlist servicePlaylist = null;
        if ((audioService != null)) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the service's list as the same as ours, it was
                // already shuffled above, so it is not shuffled a second time.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right afterwards
                // already sees the new value.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveIconColor. ONE_TRACK shows the
     * single-track icon and ALL_TRACKS the plain icon, both in defaultIconColor.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeColors.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, which may hold its own playlist, and on ours, then updates the
     * icon and persists REPEAT_MODE. Without a service or a playlist only the icon and the
     * preference change.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a device reporting PHONE_TYPE_NONE gives
     * false, and that hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        boolean phone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phone = true;
        }
        return phone;
    }

    /**
     * Before Android 6.0 (API 23) the manifest permission suffices, so this returns true; from
     * then on the user must grant Settings.System.canWrite explicitly.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending action and track, then asks the user. On OK it opens the system
     * write-settings page for this package with request code 50; onActivityResult checks canWrite
     * again and, if it is granted, retries through setSoundWithPermission, which then handles the
     * storage permission.
     */
    private void requestWriteSettingsPermission(int actionId, int index) {
        pendingRequestCode = actionId;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalmeno.didikempot.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Refuses, with a long toast each time, when external storage is not mounted, when there is no
     * playlist, when the position is invalid, when the item is a live stream, or when a ringtone
     * is requested on a device without a phone. Otherwise it starts SetRingtoneService with the
     * item, the playlist folder and the ringtone type, and the service does the copying and
     * setting.
     */
    private void applySound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it; when the layout has no such view the call does
     * nothing. setTotalTime below works the same way.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Polls the service once a second and stops rescheduling as soon as the player is not playing,
     * so a pause or stop ends the loop without removing callbacks. A -1 position is passed on to
     * the bar, which clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Flipped on every blinker tick; the current-time label shows when it is true and hides when
     * it is false.
     */
    private boolean blinkVisible = false;

    /**
     * Started for a paused track of this playlist and stopped by resetBlink; each tick toggles the
     * current-time label while that label is known.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Does nothing until the current-time label has been looked up. Otherwise it stops the blinker
     * and forces the label visible, whichever phase the blink stopped in.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives and is saved
     * across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the index in our playlist, hands the whole playlist to the service and starts its
     * play action with TRACK_INDEX. Nothing happens unless the adapter has an item at that index
     * and a service reference exists. When not yet bound it binds with the same intent, and
     * onServiceConnected then refreshes; otherwise the controls refresh at once.
     */
    private void playTrack(int currentItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentItemIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(currentItemIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestoreState(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", currentItemIndex);
                startService(intent);
                trackTitleView = null; // To flush the "No Track"
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * RecyclerView handlers.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio555829");
    }

    /**
     * Builds the row menu. The group id selects the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. Track info needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onItemCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One fixed file name, so the shuffle and repeat modes are shared by every instance and
     * persist across launches. savePosition and setupAdapter use getPreferences, a separate file
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalmeno.didikempot.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL. valueOf throws on a stored name that is not a PlaylistShuffleMode constant.
     * The fallbacks below are reached only when getPrefs returns null, because getString otherwise
     * returns at least the default.
     */
    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        Playlist.PlaylistShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String values = prefs.getString("PLAYLIST_MODE",
                                                 Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.PlaylistShuffleMode.valueOf(values);

        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The same lookup as getSavedShuffleMode for REPEAT_MODE, defaulting to OFF; valueOf throws on
     * a stored name that is not a PlaylistRepeatMode constant.
     */
    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        Playlist.PlaylistRepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String values = prefs.getString("REPEAT_MODE",
                                                 Playlist.PlaylistRepeatMode.OFF.name());
            repeat = Playlist.PlaylistRepeatMode.valueOf(values);

        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Stores the first fully visible row (0 when none is), and, when a playlist exists, its
     * playback state name and current index. setupAdapter scrolls back to listIndex. It runs on
     * every pause and before each refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            // Save the current list position in a shared preference.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    // Save the player state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no swatch color. The background color colors the music controls; the title text
     * color goes to applyThemeColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and later only swapping its
     * playlist. Then it starts a cache sync, restores the saved scroll row, and handles autoplay
     * if the service is already connected. Without a service the autoplay values stay for
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Set up the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                                                         playlist, R.layout.audio_list_row_audio555829));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Scroll to the previous position saved in a shared preference.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a track that this list is already playing is not restarted.
                boolean serviceMatchesPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped or is paused on another
                // playlist, so a track this list is already playing is not restarted.
                boolean playPlayer = (audioService != null &&
                                      (audioService.isStopped() ||
                                       (audioService.isPaused() && !serviceMatchesPlaylist)));
                // Handle autoplay in playlist.
                if (playPlayer) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed whether or not playback was started, so it never
                // fires twice.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceMatchesPlaylist = playlist.matches(audioService.getPlaylist());
                boolean playPlayer = (audioService != null &&
                                      (audioService.isStopped() ||
                                       (audioService.isPaused() && !serviceMatchesPlaylist)));
                if (playPlayer) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handling, the banner loads into contentAdLayout, the same container
        // onCreate uses.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Item ids are list positions set in onItemCreateContextMenu, and group ids select the action.
     * An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: with WRITE_SETTINGS granted they go straight to the
            // storage permission step, otherwise they ask for WRITE_SETTINGS first. Both paths
            // store the row position as the pending track.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_CODE, id);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_CODE, id);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND_CODE, id);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_CODE, id);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_SOUND_CODE, id);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_CODE, id);
                    }
                }
                break;
            // Shares the listening text for the row; a row whose text is empty falls back to the
            // source name from appNameRes.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getSourceName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog picks up
            // trackInfoItem and starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Cache control
            case 11:
                // Live streams and non-cacheable items are skipped. Fresh ids from IdGenerator
                // keep these PendingIntents from replacing earlier ones built from equal intents.
                // The play intent carries the row index, playlist id, manager prefix, title and a
                // PendingIntent that asks the manager to load Audio555829_playlist.json.
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(id);
                    if (queuedItem != null && queuedItem.isCacheable() &&
                         !queuedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = queuedItem.title;
                        // An intent for playing the item once it has been cached.
                        Intent playIntent = new Intent("com.zalmeno.didikempot.offline.audio.action.PLAY", null, Audio555829.this,
                                AudioService.class);
                        playIntent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio555829_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalmeno.didikempot.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio555829_PlaylistManager.createLoadIntent(Audio555829.this, "Audio555829_playlist.json");
                        PendingIntent loadPlaylist = PendingIntent.getService(Audio555829.this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                        PendingIntent playIntentPending = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // With the cache service bound the download starts directly. Otherwise
                            // a DOWNLOAD intent with AUTOPLAY true starts the service and carries
                            // the play PendingIntent along.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        queuedItem.uri, false, true, playIntentPending);
                            } else {
                                // Start the service.
                                Intent enqueueAndCacheIntent = new Intent(
                                        "com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                enqueueAndCacheIntent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI",
                                        queuedItem.uri);
                                enqueueAndCacheIntent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", true);
                                enqueueAndCacheIntent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT",
                                        playIntentPending);
                                startService(enqueueAndCacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio555829");
                    }
                }
                break;
            // Download without autoplay, falling back to a DOWNLOAD intent with AUTOPLAY false
            // when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isCacheable() &&
                         !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            // Start the service.
                            Intent downloadIntent = new Intent(
                                    "com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.zalmeno.didikempot.offline.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra(
                                    "com.zalmeno.didikempot.offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, the same as a plain row click.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio555829");
                break;
            case 16:
                // Pause acts only when the service is on our playlist and this row is its current
                // item; group 17 below stops under the same condition.
                if (audioService != null) {
                    boolean playingPlaylist = (playlist != null &&
                            playlist.matches(audioService.getPlaylist()));
                    if (playingPlaylist) {
                        if (playingPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setRestoreState(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean playingPlaylist = (playlist != null &&
                            playlist.matches(audioService.getPlaylist()));
                    if (playingPlaylist) {
                        if (playingPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setRestoreState(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18:
                // Erase the saved position, rewinding the player if this is its current track.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // For the player's current track the player also seeks to 0. The saved
                    // progress is zeroed in the cache service whenever it is bound, and the rows
                    // are redrawn only when something changed.
                    boolean playerMatches = (playlist.matches(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(id));
                    if (playerMatches) {
                        audioService.startPosition = 0;
                        audioService.setRestoreState(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the locally cached audio file.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        // Without a bound cache service a DELETE intent starts the service to
                        // remove the file.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; handled groups return true even when their
            // checks led to no action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings page. A retry needs both
        // pending values; when the user did not grant the permission they are cleared.
        if (requestCode == 50) {
            // We need to get the canWrite property from the new Settings and then try to set
            // the sound.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play hands our playlist to the service and
     * plays its current index (0 without a playlist). Previous and next go through the service
     * only while it plays our list; otherwise they just move our list's selection and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playerIntent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", index);
                playerIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio555829");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles based on the saved preference rather than on the playlist's field:
            // SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
            Playlist.PlaylistShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
            // new mode.
            Playlist.PlaylistRepeatMode mode = getSavedRepeatMode();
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

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The empty playlist
     * carries the storage key, modes and owner. Results arrive as PLAYLIST_EXPANDED or ERROR, and
     * all but a cancelled expand (CANCELLED_EXPANDING) stop the spinner.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio555829_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio555829.this);
        playlistBuilder.id = "Audio555829/playlist_997864_804144_555829";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = Audio555829.this.getClass().getName();
        // The playlist is handed to the manager directly instead of through the intent extras.
        Playlist unloadedPlaylist = playlistBuilder.build();
        Audio555829_PlaylistManager.setCurrentPlaylist(unloadedPlaylist);
        refreshIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555829_track_files);
        refreshIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555829_track_titles);
        refreshIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555829_track_descriptions);
        refreshIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555829_track_types);
        refreshIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio555829_playlist.json");
        refreshIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service.
        startService(refreshIntent);
        // Shows the spinner now or, when the menu does not exist yet, once onCreateOptionsMenu
        // runs.
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis along: a day
     * normally, and 0 when track info is being restored. The answer arrives as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.action.LOAD", null,
                Audio555829.this, Audio555829_PlaylistManager.class);
        loadIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio555829_playlist.json");
        loadIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Makes our playlist the manager's current one and asks it to write Audio555829_playlist.json;
     * onStop skips this while the manager reports a save in progress.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.action.SAVE", null,
                this, Audio555829_PlaylistManager.class);
        saveIntent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio555829_playlist.json");
        // The playlist is handed to the manager directly instead of through the intent extras.
        Audio555829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called once per id until removeDialog. The info view is inflated here and refilled in
     * onPrepareDialog each time. Cancelling the progress dialog stops a running task and removes
     * the dialog, so the next request builds a fresh one; with no task running the cancel only
     * closes it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pd;
            default:
                break;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Runs before each show. For the progress dialog it starts the fetch for trackInfoItem: live
     * streams use StreamMetadataTask unless this URI failed last time, assets open a descriptor
     * inside the playlist folder for AssetMetadataTask, and other items use FileMetadataTask.
     * Every path ends in showTrackInfo or removes the dialog; without an item the dialog is
     * removed and an error event is reported.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null)  {
                    showBasicAndroidTrackInfo();
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.IConsumer statusListener =
                                new TrackInfoTask.IConsumer() {
                                @Override
                                public void onAudioMetadataRetrieved(Object result, boolean isCancelled) {
                                    if (isCancelled) {
                                        trackInfoItem = null;
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    } else {
                                        StreamMetadata metadata = (StreamMetadata) result;
                                        // A failed stream read is remembered, so the next request
                                        // for the same URI skips the network.
                                        if (metadata == null || metadata == StreamMetadata.empty()) {
                                            lastBadHtml = audioItem.uri;
                                        }
                                        showTrackInfo(audioItem, metadata);
                                    }
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(statusListener);
                            streamTask.setListener(new Audio555829$16(this, audioItem));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.IConsumer statusListener = new TrackInfoTask.IConsumer() {
                            @Override
                            public void onAudioMetadataRetrieved(Object result,
                                    boolean isCancelled) {
                                if (isCancelled) {
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                } else {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(statusListener);
                            assetTask.setCallback(new Audio555829$17(this, audioItem));
                            assetTask.setFallback(new Audio555829$18(this, audioItem));
                            infoTask = assetTask;
                            try {
                                String assetUrl = audioItem.uri;
                                // The audio files may be in a subfolder of the assets folder.
                                String folder = playlist.folder;
                                if (folder != null && !("".equals(folder))) {
                                    assetUrl = folder + "/" + assetUrl;
                                }
                                // openFd throws IOException for a missing asset and also for an
                                // asset stored compressed, which cannot be opened as a descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(assetUrl);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                // The removal is posted rather than run inside onPrepareDialog,
                                // which is still preparing this same dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(statusListener);
                            fileTask.setCallback(new Audio555829$17(this, audioItem));
                            fileTask.setFallback(new Audio555829$19(this));
                            infoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    Analytics.reportEvent("Audio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pins Share as an always-shown action or removes it. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Replaces the refresh item with a progress layout; without an item it only sets
     * startProgressWhenReady for onCreateOptionsMenu to act on.
     */
    private void startRefreshProgress() {
        // Start the refresh menu as progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the progress view and any deferred request, so a later menu creation does not
     * start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Cancels a running fetch so that its callback finds no pending item; audioService is dropped
     * here, while onStop has already unbound it.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row first and then expands again. Share uses the service's current
     * title plus the URI of a remote item, then our selected item, then the source name. The
     * shuffle items, and the repeat items without a playlist, still go to the superclass
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio555829");
                Analytics.reportEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getSourceName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position on every pause, so the next setupAdapter scrolls back to the same
     * row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedForConfig = false;
    }

    /**
     * Checks the submenu item that matches the saved mode. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request codes are the SET_*_CODE values passed by setSoundWithPermission, and the track
     * comes from pendingTrackIndex. Empty grantResults, as for an interrupted request, count as a
     * refusal. Other codes go to the superclass, and the pending values are reset whatever the
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_CODE:
                // The list position comes from pendingTrackIndex. A refusal sets nothing, and the
                // pending values are cleared below in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-read. An expanded one is expanded again; a saved one is
        // reloaded with a maximum age of one day.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio555829_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending fetch item, the last failed stream, the dialog state and texts, the menu
     * flags and the status text under the keys that onCreate reads back. The scroll offset is read
     * from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Keep the last stream address whose metadata could not be read.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers each of the
     * three receivers once, and refreshes the controls. localBroadcastManager comes from onCreate,
     * which must therefore have run first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.zalmeno.didikempot.offline.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.zalmeno.didikempot.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalmeno.didikempot.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached views that onStart and
     * the helpers look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio555829_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a connection that has completed or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache each time, so it is released whether or not it has connected.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs CacheSyncTask once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // A running sync is cancelled before a new one starts, so a stale result does not
            // redraw the list after a newer one.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    /**
     * Static entry points that take the activity explicitly; this one shows the info dialog for an
     * item and its metadata.
     */
    static void deliverTrackInfo(Audio555829 activity, AudioItem item, StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Marks the fetch as finished without showing anything.
     */
    static void clearTrackInfoRequest(Audio555829 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio555829 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio555829 activity) {
        activity.removeDialog(SHOW_TRACK_INFO_DIALOG);
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that path on disk;
     * it returns false without the service or for a null or empty name.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Runs its loop on a background thread and reads the activity's fields directly. It returns
     * whether any cache flag changed, and onPostExecute turns that into a single list redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean listChanged = false;

            if (playlist != null && audioCacheService != null) {
                // A saved item stays saved only while the file cache is writable and its file
                // exists. A downloaded item is marked saved under the same condition, or reset to
                // NONE otherwise.
                boolean fileCacheEnabled = ConnectivityChecker.isFileCacheEnabled();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                // With a service, every row also has its playback flag updated. playbackItem is
                // AudioItem.empty() when the service is on a foreign playlist, so no row then
                // counts as the playing track.
                if (audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem playbackItem = playingPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameTrack(playbackItem);
                            if (audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (!(fileCacheEnabled && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemSaved(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // start pending downloads
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued items start downloading only while downloads are allowed.
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // playing track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isPlayingTrack)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The playing row is marked STREAMING, PLAYING or PAUSED; a stopped
                            // player leaves that row unchanged through the continue.
                            if (playingPlaylist && isPlayingTrack) {
                                // Advertise playing, streaming or paused.
                                CacheItem.CacheState playbackStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, playbackStatus);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved/downloaded reconciliation runs. Unchanged
                    // items continue early, so listChanged is set only when a flag was actually
                    // written.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (fileCacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileCacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // A cancelled task or an unchanged list leaves the rows alone.
            if (!isCancelled() && listChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls into their stub, wires the buttons, sets up the list and restores
        // the saved state, then obtains the playlist. While the manager is loading, nothing is
        // requested and the playlist arrives by broadcast. An expandable list is loaded from its
        // saved copy, and any other list is built at once from the four resource arrays.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio555829_activity_title);
        // With NO_ID as the inflated id, the inflated layout keeps its own id; a failed inflate
        // hides the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubBuilt = viewStub.inflate();
            if (stubBuilt == null) {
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
        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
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
        // Set up the RecyclerView.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = StationNames.getDefaultSourceId(this);
        }

        // Set when track info is being shown or fetched, so the playlist is reloaded at once.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent(); // Started from notification, etc.
        if (intent != null) {
            // -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load already running, as after a recreation, is not started twice; its broadcast
        // delivers the playlist.
        if (!Audio555829_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555829_track_types,
                    R.array.Audio555829_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio555829/playlist_997864_804144_555829";
                playlistBuilder = playlistBuilder.addTracks(
                    this,
                    R.array.Audio555829_track_files,
                    R.array.Audio555829_track_titles,
                    R.array.Audio555829_track_descriptions,
                    R.array.Audio555829_track_types
                );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.ownerClassName = Audio555829.this.getClass().getName();
                playlist = playlistBuilder.build();
                setupAdapter();
            }
        } else {
            // A fresh start during a load computes expandability again, while a restored instance
            // keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555829_track_types,
                        R.array.Audio555829_track_files);
            }
            if (Audio555829_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 lets the toolbar theme pick the icon colors; onToolbarSwatchReady may recolor the
        // controls later.
        applyThemeColors(-1);
    }
}
