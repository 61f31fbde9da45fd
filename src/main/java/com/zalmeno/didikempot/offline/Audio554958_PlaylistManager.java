/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a stored
 * playlist, EXPAND rebuilds the last playlist with tracks taken from four string-array resources,
 * and SAVE writes the last playlist to a file. The static lastPlaylist carries results between
 * jobs, so EXPAND and SAVE act on whatever LOAD, EXPAND or setLastPlaylist stored last. Each
 * step's status is kept in a field and mirrored to SharedPreferences, where the static isLoading,
 * isSaving and isExpanding read it from other components. Outcomes go out as local broadcasts, and
 * CANCEL is caught in onStartCommand on the main thread so that it can stop a job that is still
 * running.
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

public class Audio554958_PlaylistManager extends IntentService
{
    /**
     * IntentService needs a no-argument constructor; the name passed here only labels its worker
     * thread.
     */
    public Audio554958_PlaylistManager() {
        super("Audio554958_PlaylistManager");
    }

    /**
     * Shared by every instance in the process. LOAD and EXPAND replace it on success, and SAVE and
     * EXPAND read it.
     */
    private static Playlist lastPlaylist;
    /**
     * The current step. setStatus also copies it to SharedPreferences, and broadcastError and
     * PLAYLIST_NOT_LOADED send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes these tasks and the main thread cancels them, so volatile lets each
     * thread see the other's latest value.
     */
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile Playlist.PlaylistLoader worker;
    /**
     * Set only by a CANCEL intent. LOAD checks it before reporting and EXPAND checks it before
     * building; this class never clears it.
     */
    private volatile boolean cancelled;

    static Playlist getLastPlaylist() {
        return Audio554958_PlaylistManager.lastPlaylist;
    }

    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio554958_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Reads the value that setStatus writes as an enum name. With no preferences or no stored key,
     * it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both methods
     * report true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.LOAD").setClass(context, Audio554958_PlaylistManager.class);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The broadcast carries the current status name, so receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_SAVING. Filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends every broadcast through this manager, and IntentService runs
        // onCreate before it handles any intent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action, so nothing is done and no status changes.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.LOAD".equals(action)) {
            // The status is set first so that isLoading reports true for the whole read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME");
            // When the extra is absent, 24 hours is the default limit.
            final long maxAge = intent.getLongExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a job cancelled mid-load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || (this.worker != null && this.worker.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // lastPlaylist is stored before the broadcast so receivers can fetch it at
                    // once with getLastPlaylist.
                    Audio554958_PlaylistManager.lastPlaylist = playlist;
                    broadcast.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // A null result carries the status that loadPlaylist left, for example STALE or
                // NOT_FOUND, in the PLAYLIST_NOT_LOADED broadcast.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.EXPAND".equals(action)) {
            // Until a final status is set, EXPANDING makes isLoading, isSaving and isExpanding all
            // report true.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist lastPlaylist = Audio554958_PlaylistManager.lastPlaylist;
            // EXPAND needs an earlier LOAD, EXPAND or setLastPlaylist in this process. Without
            // one, it reports ERROR_EXPANDING with no id.
            if (lastPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is captured here so the later cancel and error broadcasts name the playlist
            // that was being expanded.
            final String playlistId = lastPlaylist.id;
            // Each id names a string array that is read below; the four arrays are passed together
            // to addTracks.
            final int filesResId = intent.getIntExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // An empty filename turns saving off. Otherwise the SAVE_AFTER_EXPANDING extra
            // decides, and it defaults to false.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }
            else {
                saveAfterExpanding = intent.getBooleanExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expand;
            // A CANCEL that arrived before this point stops the job before any resources are read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, lastPlaylist.id);
                return;
            }
            else if (lastPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The builder is kept in the field so that onStartCommand and onDestroy can
                    // cancel it while it builds.
                    this.expandTask = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                    if (this.expandTask != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expandTask.author = lastPlaylist.author;
                        this.expandTask.category = lastPlaylist.category;
                        this.expandTask.description = lastPlaylist.description;
                        this.expandTask.artwork = lastPlaylist.artwork;
                        // The expanded copy keeps id, name, author, category, description and
                        // artwork, and takes its tracks from the four arrays.
                        expand = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        expand = null;
                    }
                }
                else {
                    expand = null;
                }
            }
            else {
                expand = null;
            }
            // The builder can be cancelled from the main thread during build. That case reports
            // CANCELLED_EXPANDING whatever build returned.
            if (this.expandTask != null && this.expandTask.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expand != null) {
                // AudioService is told first, then lastPlaylist is replaced, so a later SAVE or
                // EXPAND works on the expanded copy.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expand);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                Audio554958_PlaylistManager.lastPlaylist = expand;
                broadcast.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                this.broadcastManager.sendBroadcast(broadcast);
                // Saving runs on this same thread after the EXPANDED broadcast. It moves the
                // status to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expand, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever lastPlaylist holds. savePlaylist rejects a null playlist and a
            // null or empty filename.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio554958_PlaylistManager.lastPlaylist, intent.getStringExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME"));
        }
        else {
            // cancelling is handled in onStartCommand
            "com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // The loader is kept in the field so that a CANCEL can mark it CANCELLED while load runs.
        this.worker = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.worker == null) {
            return null;
        }
        try {
            // The time is taken before load, so the time spent loading does not add to the
            // playlist's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.worker.load(this, filename);
            // A cancelled or failed load returns null without changing the status, which stays
            // LOADING.
            if (!this.worker.isCancelled() && !this.worker.hasFailed()) {
                // age of the stored playlist in milliseconds
                final long age = currentTimeMillis - this.worker.lastModified;
                // Example: with maxAge = 86400000, a playlist saved 90000000 ms ago is stale. A
                // timestamp in the future gives a negative age and is stale too. With maxAge <= 0 the
                // check is skipped.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a playlist that passes the age check is read, marked FRESH and passed to
                // AudioService.
                playlist = this.worker.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is an IOException, so it must be caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Invalid input reports ERROR_SAVING without creating a new worker.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // The status is set again because EXPAND calls this after setting EXPANDED. onDestroy
        // leaves the worker alone while the status is SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        // The new worker wraps the playlist to save and replaces any loader from an earlier LOAD.
        this.worker = new Playlist.PlaylistLoader(playlist);
        if (this.worker == null) {
            return;
        }
        try {
            // Success broadcasts PLAYLIST_SAVED with the filename. An IOException reports
            // ERROR_SAVING through broadcastError instead.
            this.worker.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as each intent arrives, before the intent is queued, so
        // CANCEL takes effect while a job is still running on the worker thread.
        if (intent != null && "com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.worker != null) {
                // The loader's state is set directly; the worker thread then sees it through
                // isCancelled.
                this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            this.stopSelf();
        }
        // super still queues the CANCEL intent, which onHandleIntent later sends to its last
        // branch, where nothing is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a started or running loader is marked
        // CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.worker != null && (this.worker.isStarted() || this.worker.isRunning())) {
            this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isStarted())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = this.getSharedPreferences("com.zalmeno.didikempot.offline.Audio554958.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns the prefix shared by the action names and broadcast names. Extra keys use a
     * different prefix, one without Audio554958.
     */
    public static String getKeyPrefix() {
        return "com.zalmeno.didikempot.offline.Audio554958.PlaylistManager.";
    }
}
