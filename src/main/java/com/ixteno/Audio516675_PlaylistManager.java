/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand. Every status change goes through
 * setStatus, which writes it to a volatile field and to shared preferences. Other components can
 * then read the status without a service instance through readStatus and the is... helpers.
 * Outcomes are announced through LocalBroadcastManager, using action names built from
 * ACTION_PREFIX. A loaded or expanded playlist is kept in the static currentPlaylist, which expand
 * and save read, so those actions only succeed after a load or a setCurrentPlaylist call.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio516675_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use; they are kept in fields so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives any one service instance and is shared by every request.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Audio516675_PlaylistManager() {
        super("Audio516675_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
     * instead gets the one-day default from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio516675_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the built playlist only when the load neither failed nor was cancelled and the data
     * is not stale; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Date protection
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // The status is both a field and stored in shared preferences,
    // so that it can be read from other components through a ContextWrapper.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preferences hold no status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // open shared preferences
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            // retrieve a name-value pair for "STATUS",
            // with PlaylistStatus.UNKNOWN as the default value.
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string comes from status.name() in storeStatus, so valueOf maps it
                // back to the same constant.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    public static final String PREFS_KEY_PLAYLIST_MANAGER = "com.ixteno.Audio516675.PlaylistManager";

    /**
     * Actions and broadcasts share this prefix, which is based on the preferences file name;
     * extras use their own prefix below.
     */
    private static final String ACTION_PREFIX = PREFS_KEY_PLAYLIST_MANAGER + ".";

    private static final String EXTRA_PREFIX = "com.ixteno.PlaylistManager.extra.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PART_LOAD = "action.LOAD";
    public static final String ACTION_LOAD = ACTION_PREFIX + ACTION_PART_LOAD;

    private static final String ACTION_PART_EXPAND = "action.EXPAND";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_PART_EXPAND;

    private static final String ACTION_PART_SAVE = "action.SAVE";
    public static final String ACTION_SAVE = ACTION_PREFIX + ACTION_PART_SAVE;

    private static final String ACTION_PART_CANCEL = "action.CANCEL";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_PART_CANCEL;

    static final String EXTRA_PART_FILENAME = "FILENAME";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + EXTRA_PART_FILENAME;

    static final String EXTRA_PART_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + EXTRA_PART_MAX_AGE_MILLISECS;

    static final String EXTRA_PART_STATUS = "STATUS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + EXTRA_PART_STATUS;

    static final String EXTRA_PART_PLAYLIST_ID = "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + EXTRA_PART_PLAYLIST_ID;

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String ACTION_PART_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ACTION_PART_PLAYLIST_SAVED;

    private static final String ACTION_PART_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ACTION_PART_PLAYLIST_LOADED;

    private static final String ACTION_PART_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ACTION_PART_PLAYLIST_EXPANDED;

    private static final String ACTION_PART_ERROR = "broadcast.ERROR";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ACTION_PART_ERROR;

    private static final String ACTION_PART_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ACTION_PART_PLAYLIST_NOT_LOADED;

    /**
     * Called after a successful load or expand; expand and save read this value through
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio516675_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast. An IOException during the save ends up there too, while success returns
        // early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // send broadcast
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void storeStatus(String keyname, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(keyname, status.name());
                // commit writes synchronously, so the new status is already stored when setStatus
                // returns.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The field is updated before the preferences, so in-process readers see the change first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure occurred; the filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status rather than the field, so they work from any
        // component without a service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs before any intent reaches onStartCommand or
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // while saving, the loader is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // if a loading is in progress, mark it as cancelled.
            if (playlistLoader != null) {
                // Only a loader that is still running or pending is marked, by setting its state
                // directly.
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // if an expansion is in progress, quit expanding immediately.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        // super.onDestroy is called after the cancellation flags are set.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so readers see the request
                // as under way.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority: any of the three cancel signals reports
                    // CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                    } else {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without any load
                    // being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the stored playlist, so a load or setCurrentPlaylist must
                // come first.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Playlist currentPlaylist = playlist;
                    Playlist result = null;
                    // Get resource IDs from intent extras:
                    final int filesResId = intent.getIntExtra(Audio516675_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio516675_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio516675_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio516675_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio516675_PlaylistManager.EXTRA_FILENAME);

                    // An empty filename turns off saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio516675_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the request before any expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set fields here, which is equivalent to passing args to constructor.
                                playlistExpander.creationDate = currentPlaylist.creationDate;
                                playlistExpander.templateUrl = currentPlaylist.templateUrl;
                                playlistExpander.expansionDate = currentPlaylist.expansionDate;
                                playlistExpander.sourceUrl = currentPlaylist.sourceUrl;
                                // Create result:
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which currentPlaylist becomes
                        // just below.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded playlist is stored before the
                            // broadcast goes out.
                            setCurrentPlaylist(result);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving reuses savePlaylist, so after EXPANDED the status moves on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no stored playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // When the arguments are valid, savePlaylist sets SAVING again; otherwise the
                // status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader's state is set directly, the same change that onDestroy makes.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
