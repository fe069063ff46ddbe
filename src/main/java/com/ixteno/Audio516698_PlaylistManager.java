/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with track data from string-array resources, and saving it back to disk. Load
 * and expand store their result in the static currentPlaylist, so an expand request depends on an
 * earlier successful load, and a save writes whatever is current. Each step records a
 * PlaylistStatus both in a field and in shared preferences, which the static is* helpers read from
 * other components. Outcomes go out as local broadcasts, and a cancel request is acted on at once
 * from onStartCommand through the volatile loader, expander and cancelled flag.
 */
package com.ixteno;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516698_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.ixteno.Audio516698";

    /**
     * Prefix shared by every action string below; getActionPrefix exposes it so callers can match
     * these actions.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME +
            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME +
            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME +
            ".PlaylistManager.broadcast.ERROR";

    // Actions for loading and then caching in memory playlists, expanding them, and then saving
    // the expanded playlists to disk
    private static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME +
            ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME +
            ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME +
            ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME +
            ".PlaylistManager.action.CANCEL";

    // Extras when loading a playlist
    public static final String EXTRA_FILENAME = "com.ixteno.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixteno.PlaylistManager.extra.PLAYLIST_ID";

    // Extras when expanding a playlist that has just been loaded
    public static final String EXTRA_FILES_RES_ID =
            "com.ixteno.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixteno.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status name sent with error and not-loaded broadcasts
    public static final String EXTRA_STATUS =
            "com.ixteno.PlaylistManager.extra.STATUS";

    // status of the most recent playlist action
    public static final String STATUS_PREFS_KEY = PACKAGE_NAME + ".PlaylistManager";

    /**
     * Mirrors the last value written by setStatus; error and not-loaded broadcasts send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives one service instance and can be read through
     * getCurrentPlaylist; it is replaced only by a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the running load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reads the status persisted by writeStatus and falls back to UNKNOWN when no "STATUS" key has
     * been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reports true for EXPANDING as well as LOADING, so a caller treats the whole load-then-expand
     * sequence as one loading phase.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also reports true while EXPANDING, because an expand request can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio516698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness test, so this intent loads the file
        // whatever its timestamp; the one-day default in onHandleIntent applies only when the
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audio516698_PlaylistManager() {
        super("Audio516698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; a pending or running
        // load, or an expansion, is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away instead of queuing it behind the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and expander while the worker thread is still busy with an earlier intent; the cancel
        // intent is still handed to super and later reaches the empty branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000l * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load current playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks run before the null check on the result, so a cancelled
                    // load reports CANCELLED_LOADING even if a playlist was built.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled() ||
                                (playlistExpander != null && playlistExpander.isCancelled()))) {
                        // cancelled via ACTION_CANCEL
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // then carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean save;
                String filename;
                if (playlist != null) {
                    // A missing extra gives 0 as the resource id; the four arrays are passed to
                    // the expander as they are read.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still lets save be true,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // cancelled via ACTION_CANCEL
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and name, and the
                            // lines below copy the other metadata across so the expanded playlist
                            // keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                playlistExpander.category = playlist.category;
                                playlistExpander.directory = playlist.directory;
                                expandedPlaylist = playlistExpander
                                        .expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    // should never get a request to expand before a load, but just in case...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after expand returns, because a cancel from onStartCommand can arrive
                // while the expansion runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled via ACTION_CANCEL
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which replaces currentPlaylist
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // send broadcast
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING before the next queued intent is
                    // handled.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else {
                if (ACTION_SAVE_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever currentPlaylist holds now; if no load or expand has succeeded
                    // yet, savePlaylist reports ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand()
                }
            }
        }
    }

    /**
     * Returns a built playlist only when the file loads, is not cancelled or failed, and passes
     * the age test; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist newPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load so the age is measured from the moment the request
                // started.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // a playlist file older than maxAge is reported as stale and not read
                    long deltaMilliseconds = currentTime - playlistFile.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a file stamped two days
                    // earlier gives a delta of 172,800,000, which is larger, so status becomes
                    // STALE and nothing is built. A timestamp later than the current time gives a
                    // negative delta and is treated as stale as well. A maxAge of 0 skips both
                    // tests.
                    if (maxAge > 0l && (deltaMilliseconds < 0l || deltaMilliseconds > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistFile.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the new playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces playlistFile, so onDestroy sees status SAVING and does not
            // cancel this write.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // report the failure to listeners
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // report the failure to listeners
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null playlist or an empty or null filename ends here and is broadcast as an error
            // without a playlist id.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first and then the persisted copy, so broadcasts from this
     * service and the static readers from other components agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts always carry the current status name; filename and playlist id are added
     * only when known, so receivers must expect either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio516698_PlaylistManager.currentPlaylist;
    }

    /**
     * Replaces the shared playlist that the next save or expand will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
