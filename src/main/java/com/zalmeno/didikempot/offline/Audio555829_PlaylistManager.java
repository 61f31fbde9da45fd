/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. A load reads a saved
 * playlist by file name and checks its age, an expand builds a larger playlist from string-array
 * resources on top of the current one, and a save writes the current playlist out. The playlist
 * being worked on lives in a static field, so an expand or save acts on whatever the last
 * successful load or expand left there. Every status change is written to private shared
 * preferences, so the static query methods work even when no service instance is running. A cancel
 * intent is acted on in onStartCommand on the main thread, through volatile fields that the worker
 * checks after each step.
 */
package com.zalmeno.didikempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555829_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and save, and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand and kept afterwards, so a later load on this instance also checks
     * its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once cancelled, this instance reports every later load it handles
     * as cancelled, and skips every later expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to updateStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every service instance and by callers using the accessors below;
     * it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio555829_PlaylistManager() {
        super("Audio555829_PlaylistManager");
    }

    /**
     * Reads from preferences rather than the field, so any component can ask. A missing key gives
     * UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.zalmeno.didikempot.offline.Audio555829.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, matching that an expand can end by saving when asked
        // to.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared prefix of every action and broadcast name; the extra keys use their own literal
     * prefix.
     */
    static public String getActionPrefix() {
        return "com.zalmeno.didikempot.offline.Audio555829.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is running, so the write is not marked cancelled;
        // the expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isStarted() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so a cancel can reach work that is still running on the worker thread. The cancel
            // intent is still passed to super and later reaches onHandleIntent, which ignores it.
            if (Audio555829_PlaylistManager.CANCEL_PLAYLIST_MANAGER_ACTION().equals(action)) {
                cancelled = true;
                // Try to let the background tasks know they should interrupt processing
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static String LOAD_PLAYLIST_MANAGER_ACTION() {
        return getActionPrefix() + "action.LOAD";
    }

    private static String EXPAND_PLAYLIST_MANAGER_ACTION() {
        return getActionPrefix() + "action.EXPAND";
    }

    private static String SAVE_PLAYLIST_MANAGER_ACTION() {
        return getActionPrefix() + "action.SAVE";
    }

    private static String CANCEL_PLAYLIST_MANAGER_ACTION() {
        return getActionPrefix() + "action.CANCEL";
    }

    private static String BROADCAST_PLAYLIST_LOADED() {
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }

    private static String BROADCAST_PLAYLIST_NOT_LOADED() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    private static String BROADCAST_PLAYLIST_EXPANDED() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    private static String BROADCAST_PLAYLIST_SAVED() {
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    private static String BROADCAST_ERROR() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    private static String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.FILES_RES_ID";
    }

    private static String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.TITLES_RES_ID";
    }

    private static String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    private static String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private static String EXTRA_PLAYLIST_MANAGER_FILE_NAME() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME";
    }

    private static String EXTRA_PLAYLIST_MANAGER_MAX_AGE() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    private static String EXTRA_PLAYLIST_ID() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static String EXTRA_PLAYLIST_MANAGER_STATUS() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS";
    }

    private static String EXTRA_SAVE_AFTER_EXPANDING() {
        return "com.zalmeno.didikempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check only
     * runs when maxAge is above zero.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD_PLAYLIST_MANAGER_ACTION(),
                null, context, Audio555829_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME(), fileName);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE(), 0L);      // No stale timeout limit.
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_MANAGER_ACTION().equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME());
                // Defaults to one day when the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE(),
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty name skips loading altogether and ends in ERROR_LOADING.
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if it produced a playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME(), fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID(), playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. If load ends cancelled or failed without an exception, it
                        // stays LOADING.
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS(), status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME(), fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_PLAYLIST_MANAGER_ACTION().equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Captured before expansion, so the failure broadcasts below can still name the
                // source playlist.
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID(), 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID(), 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID(), 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID(), 0);
                    final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME());
                    // Only an empty name skips reading the flag. A null name still reads it, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!("".equals(fileName))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING(), false);
                    }
                    // Checked before any expansion work starts, so an early cancel costs nothing.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId);
                    }
                    // After expansion, only the builder's own flag is checked, not the cancelled
                    // field.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, before listeners get the broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID(), currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion first. The status then moves on to SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_MANAGER_ACTION().equals(action)) {
                // savePlaylist sets SAVING again itself. If there is no current playlist or no
                // usable name, the status goes straight on to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME());
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL_PLAYLIST_MANAGER_ACTION().equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Saves only with a playlist and a non-empty name; anything else ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !("".equals(fileName))) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy and a cancel act on this save rather
            // than an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // An IOException here drops through to the ERROR_SAVING path below; the return
                // after the broadcast keeps success from reaching it.
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED());
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME(), fileName);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through to error handling.
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed, and records
     * which of these it was in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        long now;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of this
                // request.
                now = System.currentTimeMillis();
                loader.load(this, fileName);
                // The status stays LOADING here and the playlist stays null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    //  Nothing to read.
                } else {
                    long age = now - loader.lastModified;   // Age of the saved playlist.
                    // With maxAge a day (86,400,000 ms) and lastModified two days back, age is
                    // 172,800,000 ms, which is too old, so STALE. A negative age, where
                    // lastModified is later than now, is also treated as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only for a fresh read, before the caller
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Builds a new playlist from the given one plus the tracks listed in the resource arrays.
    private Playlist expandPlaylist(Playlist playlist, int filesResId,
                                    int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            // Only the source playlist's fields are read here; the track arrays below come from
            // the resource ids passed in the intent.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
                String[] fileNames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The id and name come from the source playlist, and its description, author,
                // category and artwork are copied, so the expanded one keeps them.
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.artwork = playlist.artwork;
                // The four arrays are passed to addTracks side by side, and build runs on the
                // builder that addTracks returns.
                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                        .build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * The status extra is always present; the file name and id are added only when non-null, so
     * receivers must allow for either one missing.
     */
    private void broadcastError(String fileName, String id) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR());
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS(), status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_PLAYLIST_MANAGER_FILE_NAME(), fileName);
        }
        if (id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID(), id);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right after carries the new status even if
        // writing to preferences fails.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.zalmeno.didikempot.offline.Audio555829.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called from elsewhere sees the new
                // value once this returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }
}
