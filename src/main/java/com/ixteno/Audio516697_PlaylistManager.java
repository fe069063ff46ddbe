/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) one at a
 * time on the IntentService worker thread, and reports each outcome as a local broadcast. Each job
 * records its progress through setStatus, which writes it to a field and to SharedPreferences so
 * that readStatus and the isLoading, isSaving and isExpanding checks can see it from other
 * components. A successful load or expand is stored in the static currentPlaylist, and later
 * EXPAND and SAVE jobs work on it. A CANCEL intent is handled in onStartCommand on the main
 * thread, so it can reach a job that is already running by flagging the current loader and
 * expander.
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

public class Audio516697_PlaylistManager
        extends IntentService {

    /**
     * Static, so it outlives each service instance. It is set by broadcastLoaded and
     * broadcastExpanded before their broadcasts go out, and EXPAND and SAVE jobs read it.
     */
    private static Playlist currentPlaylist;

    // Returns true if the current playlist is being expanded.

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the current playlist is being loaded or expanded.

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Returns true if the current playlist is being saved or expanded.

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Reads the status that setStatus keeps in SharedPreferences, so other components can query it.

    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no job has ever written a status. The stored string is always
        // an enum name written by writeStatus, and valueOf maps it back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These are written on the worker thread in onHandleIntent and read or changed on the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate. Every broadcast method needs it, so none of them can run before onCreate.
     */
    private LocalBroadcastManager broadcaster;


    private static final String ACTION_PREFIX = "com.ixteno.Audio516697.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixteno.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.ixteno.Audio516697.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String extra_filename_key = EXTRA_PREFIX + "FILENAME";
    private static final String extra_maxAgeMillisecs_key = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String play_list_from_resources = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String play_list_from_titles = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String play_list_from_descriptions = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String play_list_from_track_types = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String play_list_id_key = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String play_list_status_key = EXTRA_PREFIX + "STATUS";
    private static final String play_list_save_after_expand = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day; only used when a load intent carries no max-age extra.
     */
    private static final long defaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

    // Broadcast actions

    private static final String actionPlaylistNotLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String actionPlaylistLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String actionPlaylistExpanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String actionPlaylistSaved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String actionError = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * Every broadcast action starts with this prefix, so a receiver can build its filter actions
     * from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio516697_PlaylistManager() {
        super(Audio516697_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate () {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy () {

        // savePlaylist also keeps its writer in loader, so the loader is left alone while a save
        // is in progress.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // cancel the expander
        }

        super.onDestroy();
    }

    // Create an Intent to load the specified playlist file without an age limit.

    static Intent createLoadIntent(Context context, String filename) {

        // This literal equals ACTION_LOAD, so onHandleIntent routes the intent to the load branch.
        final Intent intent = new Intent("com.ixteno.Audio516697.PlaylistManager.action.LOAD", null, context, Audio516697_PlaylistManager.class);

        intent.putExtra(extra_filename_key, filename);
        intent.putExtra(extra_maxAgeMillisecs_key, 0L); // zero disables the age check

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (com.ixteno.Audio516697_PlaylistManager.ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_filename_key);
                // If the extra is absent, the maximum age falls back to one day. createLoadIntent
                // always passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(extra_maxAgeMillisecs_key, defaultMaxAgeMillisecs);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlist ID */ null);
                    return;
                }

                // Returns null when the file is stale, missing, unreadable or cancelled.
                // loadPlaylist has already set the matching status for each case except
                // cancellation.
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // The loader is only flagged when a cancel arrives during the load. This check
                // turns that case into CANCELLED_LOADING, whatever loadPlaylist returned.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlist ID */ null);
                    return;
                }

                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // The broadcast carries the status loadPlaylist left (NOT_FOUND, STALE or
                    // ERROR_LOADING), so a receiver can tell these cases apart.
                    broadcastNotLoaded(filename);
                }

            } else if (com.ixteno.Audio516697_PlaylistManager.ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist confirmed = currentPlaylist; // so currentPlaylist won't change while being expanded
                if (confirmed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, /* playlist ID */ null);
                    return;
                }
                // Kept so that every error broadcast from this branch names the playlist it was
                // working on.
                final String id = confirmed.id;

                // All four array ids must come with the intent. A missing one defaults to 0, and
                // getStringArray throws Resources.NotFoundException for that id.
                final int filesArrayRid = intent.getIntExtra(play_list_from_resources, /* arrayRid */ 0);
                final int titlesArrayRid = intent.getIntExtra(play_list_from_titles, /* arrayRid */ 0);
                final int descriptionsArrayRid = intent.getIntExtra(play_list_from_descriptions, /* arrayRid */ 0);
                final int trackTypesArrayRid = intent.getIntExtra(play_list_from_track_types, /* arrayRid */ 0);

                final String filename = intent.getStringExtra(extra_filename_key);
                // This is true for a null filename as well. In that case savePlaylist later
                // rejects the save with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(play_list_save_after_expand, false);

                final Playlist expanded;

                // A cancel that arrived before the expansion started ends the job here, without
                // building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, id);
                    expanded = null;
                    return;
                } else if (confirmed != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it runs, so onStartCommand or
                        // onDestroy can cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(confirmed.id, confirmed.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesArrayRid);
                            String[] titles = resources.getStringArray(titlesArrayRid);
                            String[] descriptions = resources.getStringArray(descriptionsArrayRid);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayRid);

                            // Metadata comes from the current playlist; the tracks come from the
                            // resource arrays.
                            expander.description = confirmed.description;
                            expander.author = confirmed.author;
                            expander.link = confirmed.link;
                            expander.copyright = confirmed.copyright;

                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // A cancel during the expansion wins, even if expand produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, id);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which broadcastExpanded stores as current.
                    AudioService.onPlaylistExpanded(expanded);
                    // This sets currentPlaylist before the save, so the saved and current
                    // playlists match. The status then moves from EXPANDED to SAVING and SAVED, or
                    // to ERROR_SAVING.
                    broadcastExpanded(filename, expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, id);
                }

            } else if (com.ixteno.Audio516697_PlaylistManager.ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(extra_filename_key);
                // Saves whatever playlist is current when the job runs. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (com.ixteno.Audio516697_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = (intent != null ? intent.getAction() : null);
        // IntentService runs intents in order, so a CANCEL that waited in the queue could not stop
        // the running job. It acts here at delivery time instead. The intent is still passed to
        // super and queued, where onHandleIntent ignores it.
        if (com.ixteno.Audio516697_PlaylistManager.ACTION_CANCEL.equals(action)) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
            }
            if (expander != null) {
                expander.cancel(); // cancel the expander
            }

            // stopSelf ends the service once the queue drains. onDestroy then cancels any loader
            // or expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // A fresh loader for each load, kept in the field so that a cancel can reach it while load
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                final long start = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancellation, null is returned with the status left at LOADING. The caller
                // then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long loaderTime = loader.timestamp;

                // This is the age of the file's data. For example, start 10,000 and timestamp
                // 4,000 give 6,000 ms, which is fresh under the one-day default but stale with a
                // maximum of 5,000.
                final long millisecs = start - loaderTime;

                // a max age of zero or less disables the age check
                if (maxAgeMillisecs > 0 && (millisecs < 0 || millisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh playlist reaches AudioService. A stale one is dropped and null
                    // is returned.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Input is checked before the status changes to SAVING, so a rejected save goes straight
        // from the previous status to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlist ID */ null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The writer is kept in loader, which onStartCommand can still flag as cancelled.
        // onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, /* playlist ID */ null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field feeds the status extra in the broadcasts. The preference copy is what
        // readStatus returns.
        this.status = status;

        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    private void broadcastNotLoaded(String filename) {

        Intent reply = new Intent();
        reply.setAction(actionPlaylistNotLoaded);
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        reply.putExtra(play_list_status_key, this.status.name());
        reply.putExtra(extra_filename_key, filename);

        broadcaster.sendBroadcast(reply);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {

        Intent reply = new Intent();
        reply.setAction(actionPlaylistLoaded);
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        setCurrentPlaylist(playlist);
        reply.putExtra(extra_filename_key, filename);
        reply.putExtra(play_list_id_key, (playlist != null ? playlist.id : /* playlist ID */ null));

        broadcaster.sendBroadcast(reply);
    }

    private void broadcastExpanded(String filename, Playlist playlist) {

        Intent reply = new Intent();
        reply.setAction(actionPlaylistExpanded);
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);
        reply.putExtra(play_list_id_key, (playlist != null ? playlist.id : /* playlist ID */ null));

        broadcaster.sendBroadcast(reply);
    }

    private void broadcastSaved(String filename) {

        final Intent reply = new Intent();
        reply.setAction(actionPlaylistSaved);
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        reply.putExtra(extra_filename_key, filename);

        broadcaster.sendBroadcast(reply);
    }

    private void broadcastError(String filename, String id) {

        Intent reply = new Intent();
        reply.setAction(actionError);
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers which phase failed (loading, expanding or saving, or its
        // cancellation). The filename and id are added only when they are known.
        reply.putExtra(play_list_status_key, this.status.name());
        if (filename != null) {
            reply.putExtra(extra_filename_key, filename);
        }
        if (id != null) {
            reply.putExtra(play_list_id_key, id);
        }

        broadcaster.sendBroadcast(reply);
    }
}
