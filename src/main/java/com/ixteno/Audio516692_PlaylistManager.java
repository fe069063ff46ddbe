/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps one Playlist in a static field between requests. A LOAD reads a file through
 * Playlist.PlaylistLoader and publishes the result. An EXPAND needs a playlist already shared,
 * fills it out from four string-array resources with Playlist.PlaylistExpander and can chain a
 * save. A SAVE writes the shared playlist to a file. Each step records a PlaylistStatus both in
 * memory and in private SharedPreferences, so static helpers such as isLoading can read progress
 * from any Context, and outcomes are announced through LocalBroadcastManager.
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

public class Audio516692_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the running request are kept here so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Hands the playlist from a finished LOAD or EXPAND to later EXPAND and SAVE requests; being
     * static, it outlives this service instance.
     */
    private static Playlist sharedPlaylist;

    /**
     * Builds a LOAD request whose max age is 0, which turns off the staleness check in
     * loadPlaylist; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixteno.Audio516692.PlaylistManager.action.LOAD", null, context, Audio516692_PlaylistManager.class);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio516692_PlaylistManager() {
        super("Audio516692_PlaylistManager");
    }

    /**
     * Reads fileName through a new PlaylistLoader and returns the built playlist, or returns null
     * after setting the status that explains why: ERROR_LOADING on failure or IOException,
     * NOT_FOUND for a missing file, STALE for an out-of-range timestamp. A cancelled loader
     * returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.loader.isCancelled() || this.loader.isFailed()) return null;
            // a positive max age rejects playlists that are older (or dated in the future)
            long age = now - this.loader.timestamp;
            // Example: with maxAgeMillis 86400000, a timestamp two days old gives an age of
            // 172800000, which is over the limit, so the result is STALE; a maxAgeMillis of 0
            // skips the test whatever the age.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.loader.buildPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told of the new playlist before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the status last persisted by writeStatus and gives UNKNOWN when none is stored; the
     * stored string is turned back into the enum by its name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixteno.Audio516692.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return playlistStatus;
        if (!sharedPreferences.contains("STATUS")) return playlistStatus;
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return "com.ixteno.Audio516692.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * name, or an IOException all end at ERROR_SAVING with an error broadcast carrying fileName.
     * The status goes to SAVING first, and onDestroy checks it to leave the loader uncancelled
     * during a save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the in-memory field and the persisted copy read by
     * the static is* helpers stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.writeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.ixteno.Audio516692.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows.
        editor.commit();
    }

    /**
     * Sends the ERROR broadcast with the current status name as the cause; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixteno.Audio516692.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixteno.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixteno.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance; isLoading and isSaving each also report true
     * during EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio516692_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio516692_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio516692_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a running or pending loader is marked cancelled unless
        // the status is SAVING, so a save in progress is not cut short; a running or pending
        // expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // LOAD sets the status to LOADING first. A loaded playlist then becomes the shared one and
        // is announced with its id, while a null result is announced as PLAYLIST_NOT_LOADED with
        // the status that loadPlaylist left.
        if ("com.ixteno.Audio516692.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixteno.PlaylistManager.extra.FILENAME");
            // A missing max-age extra defaults to one day; createLoadIntent always passes 0.
            long maxAgeMillis = intent.getLongExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // A cancel from onStartCommand, or a cancelled loader or expander, replaces either
                // broadcast with CANCELLED_LOADING and an error broadcast.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.ixteno.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.ixteno.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            } else {
                // A null or empty file name is treated as a load error without creating a loader.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
            return;
        }
        // EXPAND works on the playlist that a previous LOAD or setSharedPlaylist left shared; with
        // none, it ends at ERROR_EXPANDING and sends no id in the error broadcast.
        if ("com.ixteno.Audio516692.PlaylistManager.action.EXPAND".equals(action)) {
            boolean saveAfterExpanding;
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio516692_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                String playlistId = playlist.id;
                // The four resource ids default to 0 when absent and are passed unchanged to
                // getStringArray.
                int filesResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.ixteno.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(saveFileName) && intent.getBooleanExtra("com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                } else {
                    saveAfterExpanding = false;
                }
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    expandedPlaylist = null;
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    expandedPlaylist = null;
                    if (resources != null) {
                        // The expander starts from the shared playlist's id and name, and copies
                        // its base path, creator, media type and artwork before expanding.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.basePath = playlist.basePath;
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.mediaType = playlist.mediaType;
                            playlistExpander.artwork = playlist.artwork;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancelled expander takes precedence over a built result; without a cancel, a
                // null result means ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success, AudioService is told, the expanded playlist replaces the shared
                    // one, and PLAYLIST_EXPANDED is sent before any chained save, so the save
                    // writes the expanded list.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.ixteno.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            return;
        }
        // SAVE writes whatever playlist is shared at that moment; savePlaylist handles a null one.
        if ("com.ixteno.Audio516692.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio516692_PlaylistManager.getSharedPlaylist();
            String fileName = intent.getStringExtra("com.ixteno.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
            return;
        }
        // CANCEL is handled in onStartCommand
        if ("com.ixteno.Audio516692.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while a request is still running on the worker. The intent is still passed to
        // super afterwards and reaches onHandleIntent, which ignores it.
        if (intent != null && "com.ixteno.Audio516692.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
