/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a new playlist from string-array
 * resources through a PlaylistExpander, and SAVE writes the loaded playlist out. Each step records
 * a PlaylistStatus both in a field and under the STATUS key of a private preferences file, so the
 * static helpers can query progress from any context. The result of a LOAD or EXPAND is kept in
 * the static loadedPlaylist and announced by a local broadcast that carries only its ID. CANCEL is
 * acted on in onStartCommand, setting flags that onHandleIntent checks after each step.
 */
package com.ixteno;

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

/**
 * IntentService that loads, expands and saves playlists on request. The progress of each operation is kept as a
 * status in shared preferences and reported to clients through local broadcasts.
 */
public class Audio516696_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, SAVE reads it, and
     * broadcasts carry only its ID.
     */
    static private Playlist loadedPlaylist;
    /**
     * Mirrors the value last written to preferences; volatile because onDestroy reads it on the
     * main thread while onHandleIntent sets it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker; it is never reset, so it
     * stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Hold the loader and expander of the current request so the cancel paths on the main thread
     * can reach them; they stay set after the request ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio516696_PlaylistManager () {
        super("Audio516696_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been written yet;
     * a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences("com.ixteno.Audio516696.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixteno.Audio516696.PlaylistManager.action.LOAD",
                null, context, Audio516696_PlaylistManager.class);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the staleness check; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of the action and broadcast names; the extra keys use a different prefix
     * without the Audio516696 part.
     */
    static public String getPrefix() { return "com.ixteno.Audio516696.PlaylistManager."; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Opens filename, then builds a playlist only when the file's timestamp is within maxAge of
     * the start time. Returns null on staleness, failure, cancellation or a missing file, with the
     * reason left in status; a cancelled load sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the request rather
                // than after reading.
                long curTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed open returns null; a failed one is ERROR_LOADING, and the
                // caller checks the cancel flags before reporting.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = curTime - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before curTime,
                    // age exceeds maxAge and the result is STALE; a negative age (a timestamp in
                    // the future) is also stale; a maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the result in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes playlist to filename through a loader that wraps it, reporting SAVED or ERROR_SAVING
     * by status and broadcast. A null playlist, a null or empty filename, or an IOException all
     * fall through to the error path; the early return keeps a successful save from reaching it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save loader; the SAVING status
            // keeps onDestroy from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so readStatus elsewhere sees the same value
     * that the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixteno.Audio516696.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status name, which tells receivers which operation
     * failed; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.ixteno.Audio516696.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.ixteno.Audio516696.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding(ContextWrapper parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the persisted status is LOADING or EXPANDING; since the value lives in
     * preferences, it holds until the next setStatus, even if the service stopped in between.
     */
    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load when the service is destroyed, but not while SAVING, so a
        // running save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a starting status first so readStatus reflects the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixteno.Audio516696.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixteno.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra defaults to one day; createLoadIntent always
                // passes 0.
                long maxAge = intent.getLongExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: even a built playlist is dropped and
                    // CANCELLED_LOADING reported. The expander checked here may be left over from
                    // an earlier EXPAND in this instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.ixteno.Audio516696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // If the extra value below is "NOT_FOUND", then the playlist file did not exist.
                        broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.ixteno.Audio516696.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting, so a receiver calling getLoadedPlaylist
                        // finds it.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", filename);

                        // Here we pass only the ID, the playlist itself is kept in loadedPlaylist.
                        broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.ixteno.Audio516696.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;

                String oldPlaylistId = null;
                // Expanding needs a playlist already loaded.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    oldPlaylistId = oldPlaylist.id;

                    // All four resource ID extras must name string arrays; a missing one stays 0,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int fileNamesResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.FILES_RES_ID", 0);
                    int fileNameTitlesResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int fileNameDescriptionsResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String savePlaylistFilename = intent.getStringExtra("com.ixteno.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saveAfterExpanding can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(savePlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked once before starting; cancellation during expand is caught
                    // afterwards through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                     oldPlaylist.name);
                            if (expander != null) {
                                final String[] urlStrings = resources.getStringArray(fileNamesResId);
                                final String[] titles = resources.getStringArray(fileNameTitlesResId);
                                final String[] descriptions = resources.getStringArray(fileNameDescriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the old playlist's creator, info, annotation and image
                                // over to the expanded one; the ID and name go through the
                                // constructor.
                                expander.creator = oldPlaylist.creator;
                                expander.info = oldPlaylist.info;
                                expander.annotation = oldPlaylist.annotation;
                                expander.image = oldPlaylist.image;
                                newPlaylist = expander.expand(urlStrings, titles, descriptions, trackTypes)
                                                      .build();
                            }
                        }
                    }

                    // As with LOAD, a cancelled expansion discards its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, which becomes the loaded one below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.ixteno.Audio516696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The old playlist is replaced only on success; on every error path
                            // loadedPlaylist still holds the old one.
                            loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.ixteno.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, savePlaylistFilename);
                        }
                    }
                }
            } else if ("com.ixteno.Audio516696.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist; a null loadedPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixteno.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixteno.Audio516696.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing, handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so CANCEL can interrupt a request
        // the worker is running; super then queues the intent, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixteno.Audio516696.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy repeats the cancellation for any loader or
                // expander still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
