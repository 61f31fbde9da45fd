/*
 * Runs a screen that lists audio tracks defined by resource arrays, plays them through a bound
 * AudioService, follows downloads through a bound AudioCacheService, and can set a track as
 * ringtone, notification or alarm sound. The playlist is either built right here from the arrays
 * or comes from the Audio554958_PlaylistManager service, which answers over local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so service references and receivers are live only between the two. The
 * playlist, audioService and audioCacheService fields are shared by the click handlers, the
 * context menu, the dialogs, the receivers and the background CacheSyncTask.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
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
 * Acts as the click listener for its own player buttons and as the item-click and context-menu
 * listener for TrackListAdapter, so taps on rows and on buttons all land in this class. Commands
 * reach the services as intents sent with startService, while reads such as position, duration and
 * playback state go straight through the bound audioService reference.
 */
public class Audio554958 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ItemContextMenuListener  {
    /**
     * String resource id of the station name used as fallback share text; -1 means not chosen yet,
     * and onCreate then fills it from StationNames.getDefaultSourceId.
     */
    int appNameResId = -1;
    /**
     * Sound type waiting on a permission prompt, as a context menu group id (1, 2 or 3); -1 means
     * nothing is pending. It also serves as the request code for the storage permission, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a system sound; it is paired with
     * pendingRequestCode and reset to -1 together with it once a prompt ends in any way.
     */
    private int pendingRequestArg = -1;
    /**
     * True when the track resource arrays hold entries that the playlist manager must expand. It
     * chooses between loading through the manager and building the playlist in place, and it gates
     * saving in onStop and reloading in onRestart. It is kept across recreation in instance state.
     */
    private boolean playlistExpandable;
    private static boolean initialFlag = true;
    /**
     * When set, track 0 starts as soon as both the playlist and the service are available;
     * onCreate clears it, and refreshPlaylistAdapter and onServiceConnected clear it after acting
     * on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the text of the one on screen instead of
     * queuing another toast behind it.
     */
    private Toast toast = null;
    protected RecyclerView playlistView;
    /**
     * Buttons, seek bar and labels are looked up lazily and then cached; titleView and seekBar are
     * set to null in onStop, and titleView also in playTrack, so the next use finds them afresh.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, valid only after onCreateOptionsMenu has kept it. refreshPending
     * remembers that the spinner was asked for before the item existed, and needRefresh decides
     * whether the item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * Toolbar background taken from the swatch callback; the player controls are painted with it
     * too.
     */
    private int toolbarColor;
    /**
     * Playlist shown by the adapter. It is replaced by the manager's result on load or expansion,
     * and in onServiceConnected by the service's own instance when the two match, after which both
     * sides share one object.
     */
    private Playlist playlist;
    /**
     * Shared helper that isParentReachable asks.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Both start as translucent white until applyThemeColors runs. accentColor paints the play
     * controls, the title and the time labels; tintColor paints the shuffle and repeat indicators
     * while those modes are off.
     */
    private int accentColor = 0xdfffffff, tintColor = 0xdfffffff;
    /**
     * serviceBound turns true only on connection, while serviceBindRequested is set before
     * bindService is called, so onStart and playTrack don't bind twice while a connection is still
     * pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by audioConnection on connect and cleared in onDestroy. Every use checks it for null,
     * because broadcasts, clicks and tasks can arrive before the service connects.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, download actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set on cache connection and cleared on disconnect and in onStop; onStart binds the cache
     * only while it is false.
     */
    private boolean cacheBound;
    /**
     * Feature switches. Each hides its context menu entry and makes onContextItemSelected ignore
     * that entry; shareMenuVisible decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Local broadcast receivers, non-null only between onStart, which registers them, and onStop,
     * which unregisters them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility that the blinker gives the current-time label on its next tick; it flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by refreshPlaylistAdapter or onServiceConnected, whichever first sees both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStatusListener pendingLoader;
    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog content. The strings and the scroll offset are written to instance state
     * so the dialog can be refilled after recreation; trackInfoView is the inflated dialog body
     * that onPrepareDialog fills.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. currentTask is the
     * running fetch, which is cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Uri compared by isNewTrackInfoHtml: for a live stream whose uri equals it, no metadata fetch
     * starts and empty metadata is shown. volatile makes a write from another thread visible to
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to show; cleared by its OK button and by its
     * cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Last title passed to setTrackTitle, kept even when no view was found. It is saved in
     * instance state and compared with the no_track string to decide whether a service title may
     * replace it.
     */
    private String statusText;

    /**
     * Each run flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped by resetBlinkingLabel.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread together with the activity, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service position once a second while playing; a position of -1 shows "0:00". The
     * runnable re-posts itself only while isPlaying is true, so polling ends by itself on pause or
     * stop, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) return;

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Example: title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)".
     * With a link this becomes "Song (Live, 1999) " followed by the uri. An item without a title
     * falls back to its uri; one with neither gives "". A text is wrapped in the listening_to
     * format string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String album = item.album, artist = item.producer, year = item.year;

            boolean hasAlbum = ((album != null) && (album.length() > 0)),
                    hasArtist = ((artist != null) && (artist.length() > 0)),
                    hasYear = ((year != null) && (year.length() > 0));

            // Parentheses are added only when at least one extra is present, in album, artist,
            // year order and separated by commas. Example: no album, artist "Band" and year "2001"
            // give "Song (Band, 2001)"; a year alone gives "Song (2001)".
            if (hasAlbum || hasArtist || hasYear) {
                shareText = title + " (";
                if (hasAlbum) {
                    shareText += album;
                    if (hasArtist) shareText += ", " + artist;
                    if (hasYear) shareText += ", " + year;
                } else if (hasArtist) {
                    shareText += artist;
                    if (hasYear) shareText += ", " + year;
                } else if (hasYear) shareText += year;
                title = shareText + ")";
            }

            // Only remote items get their uri appended after a space; a local item shares just its
            // text.
            if (item.isRemote()) {
                if (title.length() > 0) title += " ";
                shareText = title + item.uri;
            } else shareText = title;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            shareText = item.uri;

        // An empty result stays empty instead of being wrapped, so callers can tell that there was
        // no data and substitute the station name.
        return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request first, so any permission path can finish it later. If the storage
     * permission is held, the sound is applied at once; otherwise the permission is requested,
     * after a rationale dialog when the platform asks for one. Groups 1 and 2 pass through
     * unchanged because they equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, while
     * group 3 has to be mapped to TYPE_ALARM, whose value is 4.
     */
    private void setAsWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio554958.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                case 2: { // ringtone/notification sound
                    applySystemSound(index, type);
                    break;
                }
                case 3: { // alarm
                    applySystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Handled on the spot, so nothing stays pending.
            pendingRequestCode = pendingRequestArg = -1;
        } else {
            // The permission request uses the sound type as its request code, which
            // onRequestPermissionsResult maps back to a RingtoneManager type. Every way out of the
            // rationale dialog other than OK drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio554958.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = pendingRequestArg = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio554958.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = pendingRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = pendingRequestArg = -1;
                            }
                        });
            } else ActivityCompat.requestPermissions(Audio554958.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maxAge.
     * onCreate passes one day on a fresh start and 0 when restoring track info state; onRestart
     * passes one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.LOAD", null,
                this, Audio554958_PlaylistManager.class);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio554958_playlist.json");
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reached from the fetch consumers, from deliverTrackInfo and from the direct live-stream
     * path. It clears the request at once, then does all dialog work in a runnable on mainHandler:
     * it closes the progress dialog, fills the info fields and shows dialog 2, which
     * onPrepareDialog builds from those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // "getting track info" dialog

                    String lineSeparator = System.getProperty("line.separator");

                    // Null metadata, or the instance StreamMetadata.empty() returns, gives a
                    // title-only dialog whose stream section is blank and therefore hidden.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is placed under the track title after two line
                        // separators, for example "Station", a blank line, then "Artist - Song".
                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ?
                                (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) :
                                item.title);

                        // A nonzero status selects the online text. The stream section then stacks
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line in that order.
                        String status = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // besides title and stream data, only the item description is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info dialog

                    // The analytics label reflects whether the uri differs from lastBadHtml at the
                    // moment the dialog shows.
                    Analytics.reportEvent("Audio", "Show Track Info", isNewTrackInfoHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Static helpers that act on a given activity: they hand metadata to showTrackInfo, drop the
     * pending request, reset the saved scroll and remove the info dialog.
     */
    static void deliverTrackInfo(Audio554958 activity, AudioItem item, StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void clearTrackInfoRequest(Audio554958 activity) {
        activity.currentTask = null;
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio554958 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Removing rather than dismissing discards the managed dialog, so the next showDialog(2)
     * builds a fresh one.
     */
    static void removeTrackInfoDialog(Audio554958 activity) {
        activity.removeDialog(2);
    }

    /**
     * Applies the mode in a fixed order: activity list, then service list, then indicator, then
     * stored preference, then toast. Rows are redrawn right after shuffling because the visible
     * order has changed.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) playlist.shuffle();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        Playlist svcPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity list, or when
            // hasSameOrder reports an order different from the one just shuffled above.
            if ((mode == Playlist.PlaylistShuffleMode.SHUFFLE) &&
                    (((playlist != null) && !svcPlaylist.hasSameOrder(playlist)) || (playlist == null)))
                svcPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // save setting in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum name; getShuffleMode reads it back with valueOf, so a renamed
                // constant would no longer match stored values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu paths pass null and stay silent; button taps pass the on or off message.
        if ((toast != null) && (toast.length() > 0)) showToast(toast);
    }

    /**
     * SHUFFLE keeps the current drawable and paints it in the accent color; any other mode resets
     * the plain shuffle icon and paints it in the tint color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Each repeat mode picks an icon and a color: ALL_TRACKS the repeat icon in accent, ONE_TRACK
     * the repeat-one icon in accent, and OFF or anything else the repeat icon in tint.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeColors.getColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity list, updates the indicator and stores
     * the enum name under REPEAT_MODE. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // save setting in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) showToast(toast);
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on the button argument; the cancel
     * listener covers the back key or a tap outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while the service is playing the list shown on this screen.
     * Example: a service playing a list from another screen, with playing true, still leaves the
     * play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = ((playing) && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; true for any other uri.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * First step of setting a system sound where system settings need a separate grant. On OK it
     * opens the system screen for this package with request code 50, and onActivityResult then
     * rechecks the grant and continues with setAsWithPermission. Any other outcome clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = pendingRequestArg = -1;

                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalmeno.didikempot.offline"));
                                startActivityForResult(intent, 50);

                                break;

                            default:
                                pendingRequestCode = pendingRequestArg = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing.
     * Callers assign playlist = newPlaylist first, so the isSameAs check compares the service's
     * list with the incoming one. If the service plays a list that doesn't match the new one,
     * this returns early and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing can be handed over until both the service and the new list exist.
        if ((audioService == null) || (newPlaylist == null)) return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.sync();
            // When isSameAs reports that the service's list differs from the activity's, the
            // service's current track is looked up in the new list so playback stays on the same
            // song; a service list that doesn't match the new one is left untouched.
            if (!audioPlaylist.isSameAs(playlist)) {
                if (!audioPlaylist.matches(newPlaylist)) return;

                // carry the service's current track over to the new playlist
                int newIndex = audioPlaylist.getCurrentIndex();
                // The service's own index is trusted only if it points at the item the service
                // reports as current; otherwise the track is searched in the new list by item,
                // then by uri. Example: the current track sits at service index 3 but at position
                // 5 in the new list, so newIndex becomes 5; with no match the new list's index is
                // left as it is.
                if ((newIndex == -1) || !AudioItem.sameTrack(audioPlaylist.getItem(newIndex),
                        audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        newIndex = newPlaylist.indexOf(audioItem);
                        if (newIndex == -1) newIndex = newPlaylist.indexOfUri(audioItem.uri);
                    } else newIndex = -1;
                }

                if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
            }

            // Copies the service's playback state, so playbackState (which savePlaybackState stores)
            // matches what the service is doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The service switches to the new list and its resume position resets, also when the
        // service had no playlist before.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reuses the one Toast; null or empty text shows nothing.
     */
    private void showToast(String toastStr) {
        if ((toastStr != null) && (toastStr.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastStr);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the accent from the toolbar theme's primary color through getVividColor;
     * any other value is used as given. tintColor is then derived from the theme background and
     * the accent, or equals the accent when the toolbar theme attribute is unset. onCreate passes
     * -1 and onToolbarSwatchReady passes the title text color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeColors.getThemeResId(Audio554958.this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                int backgroundColor = ThemeColors.getPrimaryColor(Audio554958.this,
                        theme);
                this.accentColor = ThemeColors.getVividColor(backgroundColor);
            }
        } else this.accentColor = accentColor;

        tintColor = this.accentColor;
        int theme = ThemeColors.getThemeResId(Audio554958.this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            int backgroundColor = ThemeColors.getPrimaryColor(Audio554958.this,
                    theme);
            tintColor = ThemeColors.getSecondaryColor(backgroundColor, this.accentColor);
        }

        // tint the player controls and time labels
        ImageView play = findViewById(R.id.play);
        // Accent goes to play, pause, previous, next, the title and both time labels; tint goes
        // only to shuffle and repeat, which updateShuffleIndicator and updateRepeatIndicator
        // repaint whenever the modes change.
        if (play != null) play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.accentColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(this.accentColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(this.accentColor);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Each failure shows its own toast and stops. type must be a
     * RingtoneManager type, since getSoundTypeName throws for any other value.
     */
    private void applySystemSound(int index, int type) {
        String extStorageStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageStatus)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        int error = 0;
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) item = playlist.getItem(index);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else error = R.string.error_could_not_get_selected_item;
        } else error = R.string.error_no_playlist;

        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // The actual change happens in SetRingtoneService, which receives the item, the playlist
        // folder and the type and reports back through broadcasts that SetRingtoneReceiver gets.
        Intent svcIntent = new Intent(this, SetRingtoneService.class);
        svcIntent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.AUDIO_ITEM", item);
        svcIntent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svcIntent.putExtra("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svcIntent);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Moves the activity list to index, then hands the whole list to the service with resume
     * position 0 and state restoring off, before sending the play action with the index. Nothing
     * is sent when the adapter has no item at that index or the service isn't connected.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestoreState(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updatePlayerUi take the service's track
                // title on its next run.
                titleView = null;
                // An unbound service is bound with the same play intent and its connection
                // callback refreshes the UI; a bound one is refreshed right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else updatePlayerUi();
            }
        }
    }

    /**
     * Lookups are lazy, and these setters simply do nothing while the view is missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554958_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM and not a context menu group id such as 3.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the title survives in instance state and in
     * the receivers' checks even when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Starts a full rebuild. A playlist shell with id, current modes and owner class is stored as
     * the manager's last playlist, then EXPAND is sent with the four track resource arrays and a
     * request to save afterwards. The spinner starts now, and the PLAYLIST_EXPANDED broadcast or
     * an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554958_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio554958/playlist_997864_804144_554958";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio554958_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554958_track_files);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554958_track_titles);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554958_track_descriptions);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554958_track_types);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio554958_playlist.json");
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        // Starts cache reconciliation first; that task redraws the rows later if it changes any
        // record.
        syncCache();

        // The adapter is created once and afterwards only given the new playlist.
        if (playlistView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio554958);
            playlistView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restores the first fully visible row that savePlaybackState stored in this activity's
        // own preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null) {
            if (audioService != null) {
                boolean startPlayback;
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. Example: a service paused on this same list stays paused, yet
                // autoPlayTrack is still cleared so it won't fire later. Without a pending
                // auto-play the method returns at this point, and with no service both requests
                // stay pending for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    startPlayback = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

                    if (startPlayback) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    startPlayback = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

                    if (startPlayback) playTrack(0);
                } else return;
                // Reached only after one of the two auto-play branches.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio554958");
    }

    @Override
    public final void onItemCreateContextMenu(ContextMenu contextMenu, int index) {
        // Entries use the action as group id and the track index as item id. Track info needs a
        // non-null item, the ringtone entry also needs telephony, and every other entry follows
        // its enabled flag.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony()) contextMenu.add(1,
                    index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) contextMenu.add(2,
                    index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) contextMenu.add(3,
                    index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) contextMenu.add(4,
                    index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. The sound is set only if the grant
        // is now present and both pending values are still set; otherwise the request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                        setAsWithPermission(pendingRequestCode, pendingRequestArg);
                } else pendingRequestCode = pendingRequestArg = -1;
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
            // Play hands the activity list to the service and starts the current index, or 0 when
            // there is no list, with player type 0.
            case R.id.play: {
                if (audioService == null) break;
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", ((playlist != null) ?
                        playlist.getCurrentIndex() : 0));
                intent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio554958");
                break;
            }

            case R.id.pause: {
                if (audioService == null) break;

                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;
            }

            case R.id.stop: {
                if (audioService == null) break;

                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;
            }

            // While the service is playing this list, previous and next go to the service;
            // otherwise only the activity list's cursor moves and the rows redraw, without
            // starting playback.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            // Toggles between sequential and shuffle based on the stored mode and shows a toast.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            case R.id.indicator_repeat: {
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        android.telephony.TelephonyManager telMgr = (android.telephony.TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return ((telMgr == null) || (telMgr.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu entries are built with the track index as item id and the action as group
        // id (see onItemCreateContextMenu). So getItemId() here is a playlist index, not a resource id.
        // -1 can't be a track and goes to the superclass.
        int index = menuItem.getItemId();

        if (index == -1) return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6: { // track info
                if (playlist == null) break;

                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }

                break;
            }

            // Each sound type first needs the system write-settings grant, then
            // setAsWithPermission handles the storage permission. A disabled type breaks out and
            // still reports the item as handled.
            case 1:
            case 2:
            case 3: {
                int type = menuItem.getGroupId();

                switch (menuItem.getGroupId()) {
                    case 1: {
                        if (!ringtoneEnabled) break;
                        if (!canWriteSettings()) requestWriteSettingsPermission(type, index);
                        else setAsWithPermission(type, index);
                        return true;
                    }

                    case 2: {
                        if (!notificationEnabled) break;
                        if (!canWriteSettings()) requestWriteSettingsPermission(type, index);
                        else setAsWithPermission(type, index);
                        return true;
                    }

                    case 3: {
                        if (!alarmEnabled) break;
                        if (!canWriteSettings()) requestWriteSettingsPermission(type, index);
                        else setAsWithPermission(type, index);
                        return true;
                    }
                }
                break;
            }

            // Builds the share text for the chosen row, falls back to the station name when that
            // text is empty, and starts an ACTION_SEND plain-text intent. Without a playlist or an
            // item it shows an error toast and reports the item as handled.
            case 4: { // share
                if (!shareEnabled) break;

                Intent intent = null;
                int error = 0;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String share = buildShareText(item);
                        if (share.length() == 0) share = getString(R.string.listening_to,
                                StationNames.getSourceName(this, appNameResId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, share);
                    } else error = R.string.error_could_not_get_selected_item;
                } else error = R.string.error_no_playlist;

                if (error != 0) Toast.makeText(this, error, Toast.LENGTH_LONG).show();

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }

                break;
            }

            // Download then play. The play intent carries index, player type, playlist id, manager
            // key prefix, the title when present, and a PendingIntent that reloads the saved
            // playlist; it is wrapped in a PendingIntent that the cache service receives as its
            // autoplay intent. Live streams and items that aren't cacheable are skipped.
            case 11: { // download and play when done
                if (playlist == null) break;

                AudioItem item = playlist.getItem(index);
                if ((item == null) || !item.isCacheable() || item.type.isLiveStream()) break;

                // A fresh request code per download keeps the PendingIntents apart; with an equal
                // code and an equal intent the system would return the existing PendingIntent with
                // its old extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;

                Intent playIntent = new Intent("com.zalmeno.didikempot.offline.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.zalmeno.didikempot.offline.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio554958_PlaylistManager.getKeyPrefix());
                if ((title != null) && !title.isEmpty())
                    playIntent.putExtra("com.zalmeno.didikempot.offline.extra.TITLE", title);

                Intent loadIntent = Audio554958_PlaylistManager.loadIntent(this,
                        "Audio554958_playlist.json");
                playIntent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                // If no PendingIntent comes back, an error toast is shown and the download isn't
                // started.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service gets the request directly; otherwise the DOWNLOAD action
                // with the same extras starts the service.
                if (audioCacheService != null)
                    audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                else {
                    Intent intent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", item.uri);
                    intent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", true);
                    intent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio554958");
                return true;
            }

            // Plain download, only for cacheable items that aren't live streams; the bound service
            // is called directly, otherwise a DOWNLOAD intent with autoplay false starts it.
            case 12: { // start download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", item.uri);
                        intent.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; while it is unbound, the entry falls
            // through as handled with no effect.
            case 13: { // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }

                break;
            }

            // Both play entries start the chosen row the same way a tap does.
            case 14:
            case 15: {
                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio554958");
                return true;
            }

            // Pause and stop apply only when this list is the service's list and the row is its
            // current track; resume position and state restoring are reset before the intent is
            // sent.
            case 16: {
                if (audioService == null) break;

                if ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;

                    audioService.setRestoreState(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 17: {
                if (audioService == null) break;
                if ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setRestoreState(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            // For the service's current track it seeks to 0 and clears the saved cache progress;
            // for any other row only the saved progress is cleared, which needs the cache service.
            // The rows then redraw so the shown progress updates.
            case 18: { // play from the beginning
                if ((audioService == null) || (playlist == null)) break;

                boolean changes = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setRestoreState(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    changes = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    changes = true;
                }

                if (changes) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            // Removes the cached file through the bound service, or through a DELETE intent when
            // the service is unbound.
            case 19: { // remove download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.zalmeno.didikempot.offline.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Entries that break out of the switch are still reported as consumed.
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the list
     * view and layout manager exist before any playlist is shown, and saved state is read before
     * deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554958_activity_title);

        // inflate the playback controls
        android.view.ViewStub controlsWrapper = findViewById(R.id.music_controls);
        if (controlsWrapper != null) {
            controlsWrapper.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of replacing it with
            // another id.
            controlsWrapper.setInflatedId(android.view.View.NO_ID);
            android.view.View controlsView = controlsWrapper.inflate();
            if (controlsView == null) controlsWrapper.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = findViewById(R.id.recycler);
        // Tells RecyclerView that its own size doesn't change when the adapter's content changes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = StationNames.getDefaultSourceId(this);

        // fromInstanceState marks a recreation with the info dialog open or a fetch pending; it
        // makes loadPlaylist ask with max age 0 instead of one day.
        boolean fromInstanceState = false;
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("ShowingTrackInfo", false)) fromInstanceState = true;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) fromInstanceState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is put back on screen before any service connection can replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent, -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager isn't already loading, an expandable playlist is loaded through the
        // manager, and a plain one is built right here from the four resource arrays and shown. If
        // it is loading, its broadcast will deliver the playlist, so only the flags and the
        // spinner are set up.
        if (!Audio554958_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554958_track_types,
                    R.array.Audio554958_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // needRefresh keeps the refresh menu item; the max age is one day on a fresh start
                // and 0 when restoring dialog state.
                loadPlaylist(((!fromInstanceState && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0));
            } else {
                // The builder's modes come from the stored preferences, so a rebuilt list keeps
                // the user's shuffle and repeat choices.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio554958/playlist_997864_804144_554958";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio554958_track_files,
                        R.array.Audio554958_track_titles,
                        R.array.Audio554958_track_descriptions,
                        R.array.Audio554958_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                        R.array.Audio554958_track_types, R.array.Audio554958_track_files);
            }
            if (Audio554958_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once here and refilled in onPrepareDialog on every
        // showDialog; removeDialog discards it so the next show creates it anew.
        switch (id) {
            case 2: { // track info
                // The inflated body is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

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
                        }).create();
            }

            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, interrupting it, and removes the dialog so a
                // later request builds a fresh one; with no task running the cancel only closes
                // the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either shown as a toolbar icon or removed from the menu entirely.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh is possible; a spinner requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A pending fetch is cancelled and the request cleared; unbinding from the service happens
        // in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // handled set to false lets the superclass also see the item; the shuffle entries are
        // passed on after the mode has been applied.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                else handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            }

            // Saves scroll and playback state first, then asks the manager to rebuild the
            // playlist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio554958");
                Analytics.reportEvent("Audio", "Refresh", null);
                break;
            }

            case R.id.share: {
                String shareText = "";
                // The service's title wins when the service has a track, unless it is the no_track
                // text, and a remote item adds its uri. Example: title "Song" on a remote item
                // gives the listening_to text for "Song", a space, then the uri. Without a service
                // track the activity's current row is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = buildShareText(playlist.getCurrentItem());

                // Falls back to the station name when nothing else produced text.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getSourceName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playlist state are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                // Each section's heading, divider and text are shown only for a non-empty value
                // and hidden otherwise; an empty title falls back to the no-title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutCastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutCastText != null) shoutCastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so that it
                            // runs after the text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: { // getting track info
                // Showing the progress dialog starts the fetch for pendingItem. Each outcome ends
                // in showTrackInfo or in an error toast posted to mainHandler, and both remove
                // this dialog.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live stream
                        if (isNewTrackInfoHtml(item.uri)) {
                            // A live stream whose uri differs from lastBadHtml gets its metadata
                            // fetched by StreamMetadataTask; otherwise the dialog shows straight
                            // away with empty metadata.
                            TrackInfoTask.IConsumer myListener = new TrackInfoTask.IConsumer() {
                                @Override
                                public void consume(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(myListener);
                            task.setListener(new Audio554958$16(this, item));
                            // Stored so that cancelling the progress dialog or destroying the
                            // activity can cancel it.
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        // podcast
                        TrackInfoTask.IConsumer myListener = new TrackInfoTask.IConsumer() {
                            @Override
                            public void consume(StreamMetadata metadata) {
                                // For podcasts, null metadata means the read failed and is shown
                                // as an error toast.
                                if (metadata != null) showTrackInfo(item, metadata);
                                else if (mainHandler != null)
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio554958.this,
                                                    R.string.error_getting_podcast_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        };

                        // Assets are opened by file descriptor, with the playlist folder as prefix
                        // when one is set. Example: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(myListener);
                            task.setCallback(new Audio554958$17(this, item));
                            task.setFallback(new Audio554958$18(this, item));
                            currentTask = task;
                            try {
                                // add the folder name prefix
                                String filename = item.uri;
                                String folderName = playlist.folder;

                                if ((folderName != null) && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that can't be opened clears the request and reports a
                                // local file error instead of running the task.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (mainHandler != null)
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio554958.this,
                                                    R.string.error_getting_local_podcast_file,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            // Other podcast items are read by FileMetadataTask from their uri.
                            FileMetadataTask task = new FileMetadataTask(myListener);
                            task.setCallback(new Audio554958$17(this, item));
                            task.setFallback(new Audio554958$19(this));
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog closes with a generic media info
                    // error.
                    if (mainHandler != null)
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                Toast.makeText(Audio554958.this,
                                        R.string.error_getting_media_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Checks the radio entry in each submenu that matches the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem((getShuffleMode() ==
                        Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on));
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in setAsWithPermission; a grant applies
        // the sound to the stored index, and a denial does nothing.
        switch (requestCode) {
            case 1: { // ringtone
                if ((grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)))
                    applySystemSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2: { // notification
                if ((grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)))
                    applySystemSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3: { // alarm
                if ((grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)))
                    applySystemSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingRequestCode = pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED starts a new expansion, SAVED a load with one day max
        // age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio554958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means the swatch has no background; otherwise the controls take the toolbar color.
        // The title text color becomes the accent.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate. The scroll offset is read live from the dialog
        // only while it shows; otherwise none is saved and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with the START action unless a bind is already made or pending; the
        // connection callback then syncs the playlists and the UI.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalmeno.didikempot.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it isn't connected.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers register with LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zalmeno.didikempot.offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalmeno.didikempot.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalmeno.didikempot.offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalmeno.didikempot.offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalmeno.didikempot.offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalmeno.didikempot.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Shows the idle player state until the connection callback fills in the service state.
        updatePlayerUi();
    }

    // Runs CacheSyncTask once both the cache service and the playlist are there.
    private void syncCache() {
        if ((audioCacheService == null) || (playlist == null)) return;
        // Only the newest task runs to completion; an older one stops at its next isCancelled
        // check.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Background reconciliation of cache records with the files on disk and with playback. It
     * reads the activity's fields from the worker thread and returns a Boolean that tells
     * onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changes = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean fileCacheEnabled = ConnectivityChecker.isFileCacheEnabled(),
                        downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                // With a service connected, stale play states are corrected and the service's
                // current track gets its live state; without one only the file checks run.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead of a
                    // real item, and currentItemMatches is further guarded by isCurrentPlaylist
                    // below.
                    AudioItem currentItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per row, so cancel(true) ends the loop early.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItemMatches = item.isSameTrack(currentItem);

                            if (audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A saved item loses its saved mark when file caching is off or
                                // its cache file is missing; an unsaved DOWNLOADED item is marked
                                // saved if its file exists and reset to NONE if it doesn't.
                                if (cacheItem.saved) { // user saved this item to the cache
                                    if (!fileCacheEnabled ||
                                            ((audioCacheService == null) ||
                                                    (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                                    !(new File(audioCacheService.getCachePath(cacheItem.fileName))).exists())) {
                                        audioCacheService.setItemSaved(fromUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCacheEnabled &&
                                            ((audioCacheService != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists()))
                                        audioCacheService.setItemSaved(fromUri, true);
                                    else audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }

                                // Queued items resume downloading when downloads are allowed. An
                                // item marked PLAYING or STREAMING that isn't the service's
                                // current track on this list is set to STOPPED.
                                CacheItem.CacheState status = cacheItem.status;
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    // resume downloading this item
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        audioCacheService.downloadFile(item.uri);
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !currentItemMatches)) {
                                    // this item cannot still be playing
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            if (isCurrentPlaylist && currentItemMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a service only the saved-mark and file checks run, and no play
                    // states are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) { // user saved this item to the cache
                                    if (!fileCacheEnabled ||
                                            ((audioCacheService == null) ||
                                                    (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                                    !(new File(audioCacheService.getCachePath(cacheItem.fileName))).exists())) {
                                        audioCacheService.setItemSaved(fromUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // not cache-saved item
                                    if (fileCacheEnabled &&
                                            ((audioCacheService != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists()))
                                        audioCacheService.setItemSaved(fromUri, true);
                                    else audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            return changes;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows redraw only when something changed and the task wasn't cancelled.
            boolean changes = ((Boolean)result).booleanValue();

            if (!isCancelled() && changes && (playlistView != null)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // nothing to do
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // neither result is shown to the user
            if (!"com.zalmeno.didikempot.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalmeno.didikempot.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service: loaded and expanded playlists replace the activity
     * list, a missing saved list starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it tells whether the service had no
                // list or was playing the old one.
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));

                // switch to the new playlist
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffle = getShuffleMode();
                // The manager's result is read through getLastPlaylist; the stored modes are
                // applied on top so the new list keeps the user's choices.
                Playlist newPlaylist = Audio554958_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // Hands the list to the service while keeping its current track, then
                    // refreshes the rows and the indicators.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away; the expanded branch doesn't do
                    // this.
                    savePlaylist();

                    // If the service was playing the old list, it gets the new one with resume
                    // position 0.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // A paused service restarts the blinking time label.
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }

                return;
            } else if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so a full expansion starts.
                expandPlaylist();
                return;
            } else if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));

                // switch to the new playlist
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio554958_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no new list arrived, so the spinner stops after every expansion.
                stopRefreshProgress();

                return;
            } else if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS");
                if (statusName == null) return;

                // Only ERROR_EXPANDING has a reaction; valueOf throws for a name that isn't a
                // PlaylistStatus constant.
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_EXPANDING: {
                        stopRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts on screen, but only while the service is playing this activity's
     * list; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.zalmeno.didikempot.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.STATE");
                intent.getIntExtra("com.zalmeno.didikempot.offline.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant, because
                // valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets progress and the time label, takes the title of the track
                    // being prepared and already shows the pause button.
                    case Preparing: {
                        // reset the title to the current track's text
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        resetBlinkingLabel();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Playing refreshes the whole player, which also restarts progress polling.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingLabel();
                        break;
                    }

                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }

                    // Stopped resets the progress and clears the title, unless the title already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingLabel();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }

                // Rows redraw after any state change so the per-track state can update.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            } else if ("com.zalmeno.didikempot.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the service moves the bar and the label.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.zalmeno.didikempot.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;
            } else if ("com.zalmeno.didikempot.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is on
                // screen, the new text is blanked instead. Example: service stopped, statusText
                // "Song" and new text "Song 2" set the title to "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            } else if ("com.zalmeno.didikempot.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalmeno.didikempot.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.ERROR_MESSAGE");
                // A service error message replaces the title.
                if (errorMessage != null) setTrackTitle(errorMessage);
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving.
        if (playlistExpandable && !Audio554958_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while connected or still connecting, and clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache each time, so it is released whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later calls look them up again.
        titleView = null;
        seekBar = null;

        // Any spinner is removed and the pending request cleared, so the spinner isn't restored on
        // return.
        stopRefreshProgress();
    }

    private void savePlaybackState() {
        // Without a layout manager nothing is saved. Otherwise the first fully visible row is
        // stored, or 0 when none is, plus the playlist's playback state name and current index, in
        // this activity's own preferences rather than the mode preferences file.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
        } else return;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service's list matches the activity's, whether or not anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * The stored preference decides, with SEQUENTIAL as default. Since valueOf returns a constant
     * or throws, the fallback to the playlist's or service's mode runs only when getPrefs returns
     * no preferences object.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as default.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.PlaylistRepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.PlaylistRepeatMode.OFF;
        }

        return mode;
    }

    /**
     * From Android M on, writing system settings needs the separate grant from the system screen;
     * earlier versions count as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalmeno.didikempot.offline.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Shows the spinner in the refresh item when it exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            refreshPending = false;
        } else refreshPending = true;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshPending = false;
    }

    /**
     * Stops blinking and forces the label visible so it isn't left hidden mid-blink; this needs
     * the label to be cached already.
     */
    private void resetBlinkingLabel() {
        if (blinker != null && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar anew on each call. With the service on this list it sets range, title,
     * times, seek handling and buttons; otherwise it shows the idle state with no_track and a
     * disabled bar.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and positions
                    // share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the current one only when none is shown yet or it
                    // reads no_track, so a now-playing or error text isn't overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    String time;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) time = TimeFormatter.format(totalTime);
                    else time = "0:00";
                    setTotalTimeText(time);

                    // Progress polling starts only while playing; progressUpdater then continues
                    // it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);

                // Only user drags seek, and only while the service is playing this list; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (!fromUser || (audioService == null)) return;

                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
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

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlinkingLabel();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The current list is published through setLastPlaylist before the SAVE intent starts the
     * manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.SAVE", null,
                this, Audio554958_PlaylistManager.class);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", "Audio554958_playlist.json");
        Audio554958_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * On connect it refreshes the player, restarts blinking if paused, then reconciles playlists.
     * An empty service adopts the activity list; a matching service list replaces the activity's
     * so both share one object; a different list is left alone. Any pending auto-play then starts,
     * and the indicators show the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The service instance is read from the LocalBinder's serviceReference.
            audioService = (AudioService) ((LocalBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }

            // sync this activity's playlist with the service's
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    // the service takes up the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestoreState(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // use service version
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestoreState(false);

                    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache record file, merges this screen's own cache file into
     * it, and reconciles the records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            String tempFilename = "Audio554958_cache.dat";
            audioCacheService.mergeFile(tempFilename);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag and pendingLoader; audioCacheService keeps its reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };
}
