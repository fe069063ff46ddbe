/*
 * Coordinates an audio cache on Android. It keeps the in-memory map of the current cache file and
 * starts separate loader, saver, downloader and updater services by intent. It listens for their
 * local broadcasts, updates item states, and re-broadcasts its own AudioCache events to the app.
 * Three file-name fields guard against duplicate starts and stale replies: saveFileName,
 * loadFileName and pendingFileName. The lastChangeTime, saveStartTime and lastSaveTime fields
 * decide when a save is due. Counted downloads keep the service in the foreground until the count
 * drops to zero. onCreate must run before any broadcasting method, and setCurrentFile normally
 * precedes item calls.
 */
package com.ixteno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service for providing audio caching.
 * Serves as the command center for the audio worker services. The intended
 * use is as follows:
 * <ol>
 * <li>Start the service.</li>
 * <li>Set the current cache file.</li>
 * <li>Call functions to access and change the cached items.</li>
 * </ol>
 */
public class AudioCacheService
extends Service
implements CacheBinding {

    /**
     * Default cache size for a newly created cache file.
     */
    static int defaultCacheSize() {
        // Every AudioCacheMap this class builds gets this size: the field initializer, switchFile
        // and onCreate all use it.
        return 1024;
    }

    /**
     * Cache file name that is currently being saved.
     */
    private String saveFileName;

    /**
     * Cache file name that is currently being loaded.
     */
    private String loadFileName;

    /**
     * Cache file name that is currently in effect.
     */
    private String currentFileName = "";

    /**
     * Cache file name that is waiting to be loaded while another
     * file is being saved.
     */
    private String pendingFileName = "";

    /**
     * Time in system milliseconds of the last change in any cache file.
     */
    private long lastChangeTime;

    /**
     * Time in system milliseconds of the last cache file save.
     */
    private long lastSaveTime;

    /**
     * Time in system milliseconds when the save in progress started; changes after it are not in
     * that save.
     */
    private long saveStartTime;

    /**
     * Holds the keys whose downloads this service is waiting on. It is created lazily by
     * addPendingDownload and reset to null whenever it empties, so null simply means nothing is
     * pending; isDownloadPending accepts that null.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented only in startDownloadForeground and decremented by the receivers when a counted
     * download ends. It is clamped at zero, and reaching zero triggers saveIfNeeded and then
     * stopForeground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * These four stay null until onCreate registers them with localBroadcastManager, and onDestroy
     * unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so none of them may run
     * before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Listener that is notified of all cache state changes.
     */
    private CacheBinding.CacheStatusListener externalListener;

    /**
     * Listener that is notified of all deletions from a map.
     */
    private AudioCacheMap.MapListener mapListener =
        new AudioCacheMap.MapListener() {
            // Turns a map's deletion result into either a DELETED broadcast with key and path, or
            // an ERROR broadcast whose message names the path.
            @Override
            public final void onFileDeleted(
                String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    // The unable_to_delete_file string resource gets the path as its format
                    // argument.
                    broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * In memory representation of the current cache file, with
     * live cache item info.
     */
    private AudioCacheMap cacheMap =
        new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Listener that is notified of all state changes in all the maps.
     */
    private CacheBinding.CacheStatusListener mapStatusListener =
        new CacheBinding.CacheStatusListener() {
            // Attached as stateListener to every map that becomes current, so any item state
            // change in the active map passes through here.
            @Override
            public final void onStateChanged(
                String key, CacheItem.CacheState status) {
                // Record the change and broadcast the new state.
                lastChangeTime = System.currentTimeMillis();
                Intent i = new Intent();
                i.setAction(
                    "com.ixteno.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(
                    "com.ixteno.extra.STATUS", status.name());
                i.putExtra(
                    "com.ixteno.extra.FILE", key);
                localBroadcastManager.sendBroadcast(i);
                // The external listener, when set, gets the same key and state after the local
                // broadcast has gone out.
                if (externalListener != null) {
                    externalListener.onStateChanged(key, status);
                }
            }
        };

    /**
     * Counts a new download and keeps the service in the foreground.
     */
    private void startDownloadForeground(
        Notification notification) {
        // Every increment here is matched by a decrement in a receiver once the download ends. The
        // notification id is the one the PROGRESS handler later uses with notify, so progress
        // updates replace this notification.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification,
            notification);
    }

    /**
     * Registers a cache map, so it can be retrieved by other
     * components.
     */
    public static void registerMap(
        String key, AudioCacheMap value) {
        // Empty or null keys are ignored. A null value removes the entry instead of storing it,
        // since ConcurrentHashMap does not accept null values.
        if (key == null || key.length() <= 0) { return; }
        // The registry is static and created on first registration, so maps registered by one
        // instance stay visible to getCacheMap until they are removed.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps == null) { return; }
        if (value != null) {
            cacheMaps.put(key, value);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Retrieves cache map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, before anything has been registered, or when no map is
        // registered under the name.
        if (key == null || key.length() <= 0) { return null; }
        if (cacheMaps == null) { return null; }
        return cacheMaps.get(key);
    }

    /**
     * Set of cache maps, indexed by cache file name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Marks cache file not found.
     */
    private static void markNotFound(
        Context context, String key) {
        // Writes a "notfound_" plus key flag into the private AudioCacheService preferences.
        // apply() writes it asynchronously. isNotFound reads the flag back, and this class never
        // clears it, so mergeAndDelete keeps skipping a flagged name.
        if (key == null || key.length() <= 0) { return; }
        SharedPreferences prefs =
            context.getSharedPreferences(
                "AudioCacheService",Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor =
            prefs.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Registers the map and starts saving it to the given cache file,
     * unless that file is already being saved.
     */
    private void startSaver(
        String fileName, AudioCacheMap cacheMap) {
        // A save needs a non-empty name and a map.
        if (fileName == null || fileName.length() <= 0) { return; }
        if (cacheMap == null) { return; }
        // Skips a second start for a name already being saved. Starting a different name replaces
        // saveFileName, so the saver receiver then ignores replies for the earlier name.
        if (fileName.equals(saveFileName)) { return; }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // Registered by name first, so the map can be found with getCacheMap under the name being
        // saved.
        registerMap(fileName, cacheMap);
        i.putExtra("com.ixteno.extra.FILENAME", fileName);
        saveFileName = fileName;
        // Taken before the saver starts; on SAVED it becomes lastSaveTime, so changes made while
        // the save runs still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat picks startForegroundService or startService depending on the platform
        // level.
        android.support.v4.content.ContextCompat.startForegroundService(
            this, i);
    }

    /**
     * Do the actual work of setting the current cache file.
     */
    private void switchFile(String fileName, boolean copyMap) {
        // A map already registered under the name, for example one the loader put there, is
        // reused; otherwise a new one is made and loaded.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // With no registered map, a fresh one becomes active at once, holding the current
            // items when they are to be copied, and is filled when the loader reports LOADED for
            // this name.
            AudioCacheMap previous = cacheMap;
            cacheMap =
                new AudioCacheMap(
                    defaultCacheSize(), mapListener);
            // The fresh map must carry the status listener, or its changes would neither be
            // broadcast nor mark the cache as changed.
            cacheMap.stateListener = mapStatusListener;
            if (copyMap && previous != null) {
                // When items are to be carried over, the previous map's contents are merged into
                // the fresh map before it is registered.
                cacheMap.merge(previous);
            }
            registerMap(fileName, cacheMap);
            // Load the cache file.
            startLoader(fileName);
        } else {
            // Reattaches this service's listeners, so deletions and state changes in a reused map
            // are broadcast like those of a fresh one.
            map.mapListener = mapListener;
            map.stateListener = mapStatusListener;
            // Map for this cache file already exists, so use it.
            if (copyMap && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set only after cacheMap has been replaced, so both fields name the same file once the
        // method returns.
        currentFileName = fileName;
    }

    /**
     * Indicates whether a file was previously reported missing.
     */
    private static boolean isNotFound(Context context, String key) {
        // Returns false for an empty key or a missing preferences object, so only names explicitly
        // flagged by markNotFound count as missing.
        boolean result = false;
        if (key == null || key.length() <= 0) { return result; }
        SharedPreferences prefs =
            context.getSharedPreferences(
                "AudioCacheService",Context.MODE_PRIVATE);
        if (prefs == null) { return result; }
        result = prefs.getBoolean("notfound_" + key, false);
        return result;
    }

    /**
     * Special receiver for updater broadcasts.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {

        /**
         * Handles replies from the updater, which records downloads belonging to cache files other
         * than the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED means the updater stored the download's path, so the item is reported as
            // downloaded here.
            if ("com.ixteno.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                    intent.getStringExtra("com.ixteno.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path =
                    intent.getStringExtra("com.ixteno.extra.PATH");
                // Has autoplay been requested?
                if (intent.getBooleanExtra(
                    "com.ixteno.extra.AUTOPLAY", false)) {
                    PendingIntent play =
                        intent.getParcelableExtra(
                            "com.ixteno.extra.AUTOPLAY_INTENT");
                    if (play != null) {
                        try {
                            // A cancelled PendingIntent is swallowed, so a failed autoplay never
                            // stops the bookkeeping below.
                            play.send();
                        } catch (PendingIntent.CanceledException x) {}
                    }
                }
                // Only downloads in pendingDownloads were counted in activeDownloadCount, so only
                // those may decrement it.
                if (isDownloadPending(key)) {
                    // We were waiting on this one.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // Reset to null rather than kept empty, matching the rule that null
                            // means nothing is pending.
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Clamping keeps an unmatched reply from driving the count negative. At zero,
                    // the cache is saved if changed and the foreground notification is removed,
                    // since stopForeground(true) also removes it.
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                } else {
                    // Not counted as an active download.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.ixteno.AudioCacheUpdater.broadcast.CANCELLED"
                .equals(action)) {
                // For a cancelled update, no event is re-broadcast; only the pending set and the
                // count are adjusted.
                String key =
                    intent.getStringExtra("com.ixteno.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isDownloadPending(key)) {
                    // We were waiting on this one.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixteno.AudioCacheUpdater.broadcast.ERROR"
                .equals(action)) {
                // An updater error is handled like a cancel: no broadcast, only the count
                // bookkeeping.
                String key =
                    intent.getStringExtra("com.ixteno.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isDownloadPending(key)) {
                    // We were waiting on this one.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Special receiver from downloader broadcasts. These need
     * additional handling to check count of downloads in progress.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {

        /**
         * Receives every downloader status broadcast, whichever cache file started the download.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The downloader echoes the cache file name that startDownload put into its intent,
            // which tells which file the download belongs to.
            String cacheFileName =
                intent.getStringExtra(
                    "com.ixteno.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if (cacheFileName != null
                && cacheFileName.equals(currentFileName)) {
                isCurrentFile = true;
            }
            if ("com.ixteno.FileDownloader.broadcast.DOWNLOADING".equals(
                action)) {
                // Only respond for the current file, or
                // if the item exists in the current file as
                // well.
                String key =
                    intent.getStringExtra("com.ixteno.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Besides the current file's downloads, this also accepts any key the current map
                // contains, so a shared item updates here too.
                if (isCurrentFile || cacheMap.contains(key)) {
                    String path =
                        intent.getStringExtra(
                            "com.ixteno.extra.TO_PATH");
                    // Setting the state goes through mapStatusListener, which sends a
                    // STATUS_CHANGE broadcast and marks the cache as changed.
                    cacheMap.setState(
                        key, CacheItem.CacheState.DOWNLOADING);
                    // The key is added to the set, which ignores duplicates. The count itself is
                    // only raised in startDownload, not here.
                    addPendingDownload(key);
                    // Re-broadcast under the AudioCache action with the same key and path, for
                    // components that only listen to this service.
                    Intent downloading = new Intent();
                    downloading.setAction(
                        "com.ixteno.AudioCache.broadcast"
                        + ".DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(
                        "com.ixteno.extra.FROM_URI", key);
                    downloading.putExtra(
                        "com.ixteno.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            } else if ("com.ixteno.FileDownloader.broadcast.DOWNLOADED"
                .equals(action)) {
                // Only respond for the current file, or
                // if the item exists in the current file as
                // well.
                String key =
                    intent.getStringExtra("com.ixteno.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(key)) {
                    String path =
                        intent.getStringExtra(
                            "com.ixteno.extra.TO_PATH");
                    // Both calls go to the current map: the downloaded flag first, then the
                    // DOWNLOADED state that is broadcast.
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setState(
                        key, CacheItem.CacheState.DOWNLOADED);
                    // Has autoplay been requested?
                    if (intent.getBooleanExtra(
                        "com.ixteno.extra.AUTOPLAY", false)) {
                        PendingIntent play =
                            intent.getParcelableExtra(
                                "com.ixteno.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException x) {}
                        }
                    }
                    // This must be computed before the key is removed below, because removing it
                    // would make isDownloadPending false and the count would never drop.
                    boolean activeDownload =
                        isCurrentFile
                        || isDownloadPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Only a download counted when it was started lowers the count and can trigger
                    // the final save and stopForeground.
                    if (activeDownload) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
                // If this is for another cache file, send to the
                // updater.
                if (!isCurrentFile) {
                    // This runs even when the branch above has already updated a shared key in the
                    // current map, so the other cache file is also told through the updater.
                    String path =
                        intent.getStringExtra(
                            "com.ixteno.extra.TO_PATH");
                    // The updater is started only when the cache file name, key and path are all
                    // non-empty.
                    if (cacheFileName != null
                        && !cacheFileName.isEmpty()
                        && key != null
                        && !key.isEmpty()
                        && path != null
                        && !path.isEmpty()) {
                        // Start the updater and pass the new info
                        // to modify the cache.
                        Intent update =
                            new Intent(
                                "com.ixteno.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All the downloader's extras are copied first, so the puts that
                            // follow override KEY, PATH and AUDIO_CACHE_FILENAME with the checked
                            // values.
                            update.putExtras(intent.getExtras());
                        }
                        update.putExtra(
                            "com.ixteno.extra.AUDIO_CACHE_FILENAME",
                            cacheFileName);
                        update.putExtra(
                            "com.ixteno.extra.KEY", key);
                        update.putExtra(
                            "com.ixteno.extra.PATH", path);
                        // Started as a foreground service where the platform requires it.
                        android.support.v4.content.ContextCompat
                            .startForegroundService(
                                AudioCacheService.this, update);
                    }
                }
            } else if ("com.ixteno.FileDownloader.broadcast.PROGRESS"
                .equals(action)) {
                // Only respond for the current file, or
                // if the item exists in the current file as
                // well.
                String key =
                    intent.getStringExtra("com.ixteno.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(key)) {
                    // Update notification.
                    long progressBytes =
                        intent.getLongExtra("com.ixteno.extra.PROGRESS_BYTES", 0);
                    // Both values default to 0 when the downloader leaves them out.
                    long totalBytes =
                        intent.getLongExtra("com.ixteno.extra.TOTAL_BYTES", 0);
                    // Stays empty when TO_PATH is missing, so the notification then shows no text.
                    String fileName = "";
                    String tempPath =
                        intent.getStringExtra(
                            "com.ixteno.extra.TO_PATH");
                    // Extract file name from path.
                    if (tempPath != null) {
                        // Takes the part after the last separator, checking '/' first and '\\'
                        // only when no '/' exists. For example, "/x/audio/a.mp3" yields "a.mp3",
                        // while "a.mp3" has no separator and is used whole.
                        int index = tempPath.lastIndexOf('/');
                        if (index < 0) {
                            index = tempPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = tempPath.substring(index + 1);
                        } else {
                            fileName = tempPath;
                        }
                    }
                    // The byte counts are cast to int because setProgress takes int values; the
                    // bar is determinate.
                    Notification notification =
                        getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress(
                            (int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Reuses the foreground notification id, so the existing notification is
                    // updated in place rather than a new one being posted.
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);
                }
            } else if ("com.ixteno.FileDownloader.broadcast.CANCELLED"
                .equals(action)) {
                // Only respond for the current file, or
                // if the item exists in the current file as
                // well.
                String key =
                    intent.getStringExtra("com.ixteno.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(key)) {
                    // The cancelled state is set on the current map even if this service was not
                    // counting the download.
                    cacheMap.setState(
                        key, CacheItem.CacheState.CANCELLED);
                    // The count drops only for the current file's downloads or keys this service
                    // was waiting on.
                    if (isCurrentFile
                        || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixteno.FileDownloader.broadcast.ERROR"
                .equals(action)) {
                // Only respond for the current file, or
                // if the item exists in the current file as
                // well.
                String key =
                    intent.getStringExtra("com.ixteno.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(key)) {
                    // Setting ERROR triggers a STATUS_CHANGE broadcast through the state listener.
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    String message =
                        intent.getStringExtra(
                            "com.ixteno.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with its key. Without one, broadcastError
                    // sends an ERROR whose FILE extra is empty.
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction(
                            "com.ixteno.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastErrorMessage, the message goes in ERROR_MESSAGE and the
                        // key in FILE.
                        i.putExtra(
                            "com.ixteno.extra.ERROR_MESSAGE", message);
                        i.putExtra(
                            "com.ixteno.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile
                        || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Special receiver from saver broadcasts. This is to handle the
     * backlog of requested loads while a save was in progress.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        /**
         * Tracks the end of a save, updates the save time on success and starts any load that was
         * deferred.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixteno.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                // Replies for a name other than the save in progress are dropped; this includes
                // replies arriving after another save has started.
                if (fileName == null || !fileName.equals(saveFileName)) {
                    // Avoid processing conflicting notifications.
                    return;
                }
                // saveStartTime is used, not the current time, so changes made while the save ran
                // still make needsSave true afterwards.
                lastSaveTime = saveStartTime;
                // Propagate message.
                Intent i = new Intent();
                i.setAction("com.ixteno.AudioCache.broadcast"
                    + ".SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ixteno.extra.FILENAME",
                    fileName);
                localBroadcastManager.sendBroadcast(i);
                // Clearing the name lets startSaver accept the next save of the same file.
                saveFileName = "";
                // Once the save ends, a name held in pendingFileName is loaded and then cleared.
                if (pendingFileName != null
                    && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ixteno.AudioCacheSaver.broadcast.CANCELLED"
                .equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so whatever was unsaved stays
                // due.
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                if (fileName == null || !fileName.equals(saveFileName)) {
                    // Avoid processing conflicting notifications.
                    return;
                }
                // Propagate message.
                broadcastCancelled(fileName);
                saveFileName = "";
                if (pendingFileName != null
                    && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ixteno.AudioCacheSaver.broadcast.ERROR"
                .equals(action)) {
                // A failed save also leaves lastSaveTime alone and reports a generic error.
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                if (fileName == null || !fileName.equals(saveFileName)) {
                    // Avoid processing conflicting notifications.
                    return;
                }
                // Propagate message.
                broadcastError();
                saveFileName = "";
                if (pendingFileName != null
                    && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Special receiver from loader broadcasts. Handles loads of the
     * current file and merge-and-delete loads of other files.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        /**
         * Handles ordinary loads, which only matter for the current file, and merge-and-delete
         * loads started by mergeAndDelete.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixteno.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) { return; }
                // The loader reports whether the load was started with MERGE_AND_DELETE.
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.ixteno.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    boolean continueAction = true;
                    // The current file is never merged into itself or deleted.
                    if (fileName == null
                        || fileName.length() <= 0
                        || fileName.equals(currentFileName)) {
                        continueAction = false;
                    }
                    if (continueAction) {
                        // If we have the file cached in memory,
                        // merge it and delete the file.
                        boolean success = false;
                        // Work only proceeds if a map is registered under the loaded name. Without
                        // one, nothing is merged, deleted or broadcast.
                        AudioCacheMap newMap =
                            getCacheMap(fileName);
                        if (newMap != null) {
                            if (newMap != null) {
                                // Set the listeners for this map.
                                newMap.mapListener = mapListener;
                                newMap.stateListener = mapStatusListener;
                                // The current items are merged into the loaded map, which then
                                // becomes the active map.
                                if (newMap != cacheMap
                                    && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                // Update the default record for the
                                // current file name.
                                registerMap(
                                    currentFileName, cacheMap);
                            }
                            // Delete disk file.
                            File file =
                                AudioCacheService.this.getFileStreamPath(fileName);
                            final String path =
                                file.getAbsolutePath();
                            // Deletion runs through FileDeleter with an empty callback, so its
                            // outcome is ignored; a missing file is skipped.
                            if (file.exists()) {
                                FileDeleter.FileDeleteCallback callback =
                                    new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {}
                                    };
                                FileDeleter deleter = new FileDeleter(callback);
                                deleter.execute(path);
                            }
                            // Flagging the name makes later mergeAndDelete calls for it return at
                            // once.
                            markNotFound(
                                AudioCacheService.this, fileName);
                            // Free the memory used to load the file.
                            if (fileName != null && fileName.length() > 0
                                && cacheMaps != null) {
                                // Only the entry under the merged name goes; the same object stays
                                // registered under currentFileName.
                                cacheMaps.remove(fileName);
                            }
                            success = true;
                        }
                        if (success) {
                            // Marking a change makes needsSave true, so the merged map is written
                            // on the next saveIfNeeded.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                } else {
                    // Only the current file is of interest.
                    if (fileName.equals(currentFileName)) {
                        // switchFile picks up the map registered under this name and merges the
                        // items held until now into it.
                        switchFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing the name lets startLoader load the same file again later.
                        loadFileName = "";
                    }
                }
            } else if ("com.ixteno.AudioCacheLoader.broadcast.CANCELLED"
                .equals(action)) {
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                // Only the load in progress can be cancelled; replies for other names are dropped.
                if (fileName == null || !fileName.equals(loadFileName)) {
                    // Avoid processing conflicting notifications.
                    return;
                }
                // Propagate message.
                broadcastCancelled(fileName);
                loadFileName = "";
            } else if ("com.ixteno.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                .equals(action)) {
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.ixteno.extra.MERGE_AND_DELETE",
                        false);
                // For a merge-and-delete load, the missing file is only flagged. No error is
                // broadcast, and loadFileName is untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadFileName)) {
                        // Avoid processing conflicting notifications.
                        return;
                    }
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.ixteno.AudioCacheLoader.broadcast.ERROR"
                .equals(action)) {
                String fileName =
                    intent.getStringExtra(
                        "com.ixteno.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.ixteno.extra.MERGE_AND_DELETE",
                        false);
                // An error in a merge-and-delete load is ignored silently; only an ordinary load
                // of the tracked name reports it.
                if (!mergeAndDelete) {
                    if (fileName == null
                        || !fileName.equals(loadFileName)) {
                        // Avoid processing conflicting notifications.
                        return;
                    }
                    // Propagate message.
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the static default directory to an "audio" folder under the app cache before any
        // map asks for its directory.
        AudioCacheMap.defaultDirectory = new File(getCacheDir(), "audio").getPath();
        localBroadcastManager =
            android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the id "audio_cache" must match the
        // one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel for download progress.
            int importance =
                NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                importance);
            // The download notification is hidden on the lock screen, with no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a writable one before the listener
        // is attached.
        if (cacheMap == null
            || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap =
                new AudioCacheMap(
                    defaultCacheSize(), mapListener);
        }
        cacheMap.stateListener = mapStatusListener;

        // Each receiver is registered only once, even if onCreate runs on an instance that already
        // has one.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.ixteno.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixteno.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixteno.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixteno.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixteno.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver =
                new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixteno.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixteno.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixteno.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver =
                new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver, filter);
                // Resets the save name so no earlier save blocks the first startSaver.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixteno.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixteno.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixteno.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixteno.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver =
                new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver, filter);
                // Resets the load name so no earlier load blocks the first startLoader.
                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixteno.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixteno.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixteno.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver =
                new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means replies arriving during teardown no longer reach this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change is saved here, but since the saver receiver is already unregistered,
        // this instance never handles its SAVED reply.
        saveIfNeeded();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        // Every start request is routed by its action string.
        String action = intent.getAction();
        if (action.equals(
            "com.ixteno.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals(
            "com.ixteno.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                intent.getStringExtra("com.ixteno.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null
                && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set and no changes since the last save, nothing is done.
            if (intent.getBooleanExtra(
                "com.ixteno.extra.ONLY_IF_CHANGED", false)
                && !needsSave()) {
            } else {
                // Call saveFile, that will call startSaver, that will
                // ignore this if already started.
                saveFile(fileName);
            }
        } else if (action.equals(
            "com.ixteno.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                intent.getStringExtra("com.ixteno.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null
                && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores an empty name and a name already being loaded.
            startLoader(fileName);
        } else if (action.equals(
            "com.ixteno.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals(
            "com.ixteno.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto startDownload's arguments; OVERWRITE and AUTOPLAY
            // default to false.
            startDownload(
                intent.getStringExtra("com.ixteno.extra.FROM_URI"),
                intent.getBooleanExtra("com.ixteno.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.ixteno.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.ixteno.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals(
            "com.ixteno.AudioCache.action.DELETE")) {
            // Deletion goes through deleteItem's checks, including the download policy.
            deleteItem(
                intent.getStringExtra("com.ixteno.extra.FROM_URI")
            );
        }
        // NOT_STICKY: Don't restart service if it happens to be killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the download count reaches zero and on destroy, so the map is written only when
     * it holds unsaved changes.
     */
    private void saveIfNeeded() {
        // Save only if something changed since the last save.
        if (needsSave()) {
            System.currentTimeMillis();
            // Saves the current map under the current file name; startSaver ignores an empty name.
            startSaver(currentFileName, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Broadcasts already in cache event.
     */
    private void broadcastAlreadyInCache(String fromURI, String itemPath) {
        // Sent when a download is skipped because the item's file already exists.
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.FROM_URI", fromURI);
        i.putExtra(
            "com.ixteno.extra.TO_PATH", itemPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Registers and saves the current cache file.
     */
    private void saveCurrentFile() {
        // Registers the map under the current name before saving it, so the name already resolves
        // to this map when setCurrentFile switches away.
        registerMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * Returns true if there are changes began in the current map
     * that is not saved.
     */
    private boolean needsSave() {
        // For example, a last change at t=200 and last save at t=150 gives true, while a change at
        // t=100 with a save at t=150 gives false.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Created once and reused. setOnlyAlertOnce keeps repeated progress updates from
            // alerting again, and setOngoing keeps the notification from being dismissed.
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                        getString(R.string.status_downloading))
                    .setCategory(
                        android.app.Notification
                            .CATEGORY_SERVICE)
                    .setSmallIcon(
                        android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map to the given cache file.
     */
    private void saveFile(String fileName) {
        // Always saves the active map, whatever name is given.
        startSaver(fileName, cacheMap);
    }

    private void addPendingDownload(String key) {
        // The set is created only when a key is added, and the receivers reset it to null once it
        // empties again.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts loading a cache file, unless it is already being loaded.
     */
    final void startLoader(String fileName) {
        // An empty name, or the name of the load already in progress, starts nothing.
        if (fileName == null || fileName.length() <= 0) { return; }
        if (fileName.equals(loadFileName)) { return; }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.ixteno.extra.FILENAME", fileName);
        loadFileName = fileName;
        // The loader is started as a plain service, and its result arrives through the loader
        // receiver.
        startService(i);
        // A load started for the pending name also satisfies the deferral, so that name is
        // cleared.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Sets the progress of an item in the active cache file.
     */
    public final void setItemProgress(String key, int value) {
        // These setters are no-ops when there is no map, as after onDestroy.
        if (cacheMap == null) { return; }
        cacheMap.setProgress(key, value);
    }

    public final void setItemProgressState(
        String key, int value, CacheItem.CacheState state) {
        if (cacheMap == null) { return; }
        cacheMap.setProgressState(key, value, state);
    }

    public final void setItemState(String key, CacheItem.CacheState value) {
        if (cacheMap == null) { return; }
        cacheMap.setState(key, value);
    }

    public final void setItemDownloaded(String key, boolean value) {
        if (cacheMap == null) { return; }
        cacheMap.setDownloaded(key, value);
    }

    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent play) {
        // A key that is already pending returns true without a second request.
        if (isDownloadPending(fromURI)) { return true; }
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached item whose file still exists is only marked READY and
        // announced. A cached item whose file is gone falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(fromURI)) {
            String itemPath = cacheMap.getFilePath(fromURI);
            if (new File(itemPath).exists()) {
                cacheMap.setState(
                    fromURI, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromURI, itemPath);
                return true;
            }
        }
        // When the policy refuses, false is returned and no state is changed.
        if (CachePolicy.canDownload()) {
            // Only a queued download is counted and shown in the foreground, since only it gets a
            // downloader broadcast that brings the count back down.
            Notification notification =
                getNotificationBuilder()
                .setContentText("")
                .build();
            // Only downloads started here are counted, and each adds exactly one to the count.
            startDownloadForeground(notification);
            // Queue the download; further status comes from the
            // downloader broadcasts.
            cacheMap.setState(
                fromURI, CacheItem.CacheState.QUEUED);
            // Make sure the cache directory exists before
            // downloading into it.
            (new File(cacheMap.getDirectory())).mkdirs();
            // Point the item at its download path.
            String tempPath = cacheMap.getTempPath(fromURI);
            cacheMap.setFilePath(fromURI, tempPath);
            Intent i =
                new Intent(this, FileDownloader.class);
            i.putExtra(
                "com.ixteno.extra.FROM_URI", fromURI);
            i.putExtra(
                "com.ixteno.extra.TO_PATH",
                cacheMap.getFilePath(
                    fromURI));
            // Only limited types are acceptable.
            i.putExtra(
                "com.ixteno.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.ixteno.extra.AUTOPLAY", autoplay);
            // The downloader echoes this name. If the current file changes before the download
            // finishes, the receiver treats it as belonging to another file and forwards it to the
            // updater.
            i.putExtra(
                "com.ixteno.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
            i.putExtra(
                "com.ixteno.extra.TIMESTAMP",
                System.currentTimeMillis());
            if (play != null) {
                i.putExtra("com.ixteno.extra.AUTOPLAY_INTENT", play);
            }
            i.putExtra(
                "com.ixteno.extra.OVERWRITE", false);
            // Refuse HTML responses.
            ArrayList<String> mimeTypes =
                new ArrayList<String>();
            // This list is sent as the downloader's unacceptable MIME types.
            mimeTypes.add("text/html");
            i.putStringArrayListExtra(
                "com.ixteno.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes);
            startService(i);
            // Added after the start, so a second call for the same key returns early at the
            // pending check.
            addPendingDownload(fromURI);
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        // Returns an empty string when there is no map.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Broadcasts deleted event.
     */
    final void broadcastDeleted(String key, String itemPath) {
        // Used by the map listener and by deleteItem's callback after a file is removed.
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.FROM_URI", key);
        i.putExtra(
            "com.ixteno.extra.TO_PATH", itemPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts error event with a message.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Carries the key in FILE and the text in ERROR_MESSAGE.
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.ERROR_MESSAGE", message);
        i.putExtra(
            "com.ixteno.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts error event.
     */
    final void broadcastError() {
        // A generic error with an empty FILE extra, used when no key or message is known.
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Skips empty keys, names flagged by markNotFound and the current file. Otherwise it starts a
     * load with MERGE_AND_DELETE, and the loader receiver merges and deletes when LOADED arrives.
     */
    public final void mergeAndDelete(String key) {
        if (!(key.length() > 0) || isNotFound(this, key) || key.equals(currentFileName)) { return; }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(
            "com.ixteno.extra.FILENAME", key);
        i.putExtra(
            "com.ixteno.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * Broadcasts downloaded event.
     */
    final void broadcastDownloaded(String key, String itemPath) {
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.FROM_URI", key);
        i.putExtra(
            "com.ixteno.extra.TO_PATH", itemPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Empty keys and the name already current are ignored.
     */
    public final void setCurrentFile(String key) {
        if (!(key.length() > 0)) { return; }
        if (cacheMap != null) {
            if (key.equals(currentFileName)) {
                // Already current.
                return;
            }
            // If no file was current, the items gathered so far are carried into the new file.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // No previous file: carry its items over to the new one.
                switchFile(key, true);
                return;
            }
            // Save the previous file before switching.
            saveCurrentFile();
        }
        // Otherwise the previous file is saved and the new one starts from its own contents. When
        // there is no map, as after onDestroy, it switches without saving.
        switchFile(key, false);
    }

    public final boolean queueDownload(String key) {
        // Queues a download without overwrite, autoplay or a play intent.
        return startDownload(key, false, false, null);
    }

    final boolean isDownloadPending(String key) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null
            && key != null && pendingDownloads.contains(key);
    }

    /**
     * Only queued or downloading items can be cancelled. The count is adjusted later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) { return; }
        CacheItem.CacheState status = cacheMap.getState(key);
        if (status != CacheItem.CacheState.QUEUED
            && status != CacheItem.CacheState.DOWNLOADING) { return; }
        // The current file name and a timestamp go along with the cancel request to the
        // downloader.
        Intent cancel =
            new Intent("com.ixteno.FileDownloader.action.CANCEL",
                null, getApplicationContext(),
                FileDownloader.class);
        cancel.putExtra(
            "com.ixteno.extra.FROM_URI", key);
        cancel.putExtra(
            "com.ixteno.extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra(
            "com.ixteno.extra.AUDIO_CACHE_FILENAME",
            currentFileName);
        startService(cancel);
    }

    /**
     * Needs a map, a non-empty key, a download policy that allows it, and a cached item.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0
            || !CachePolicy.canDownload()) { return false; }
        if (!cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            // An existing file is deleted asynchronously and the map is updated in the callback. A
            // missing file only has its item reset at once.
            if (new File(path).exists()) {
                 FileDeleter.FileDeleteCallback callback =
                        new FileDeleter.FileDeleteCallback() {

                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The callback reads cacheMap when it runs, so it updates
                                // whichever map is current at that moment.
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setState(
                                    key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                            }
                        }};
                FileDeleter deleter = new FileDeleter(callback);
                deleter.execute(path);
            } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setState(key, CacheItem.CacheState.READY);
            }
        }
        // Returns true even when the item has no path, in which case nothing is changed.
        return true;
    }

    public final CacheItem getCacheItem(String key) {
        // Without a map, CacheItem.empty() is returned instead of null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        // These getters fall back to false or an empty string when there is no map.
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getItemName(String key) {
        return cacheMap != null ? cacheMap.getItemName(key) : "";
    }

    /**
     * Broadcasts loaded event.
     */
    final void broadcastLoaded(String fileName) {
        // Sent after a current-file load and after a successful merge-and-delete, with the file
        // name.
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts cancelled event.
     */
    final void broadcastCancelled(String fileName) {
        // Sent when a save or load in progress is cancelled, with the file name.
        Intent i = new Intent();
        i.setAction(
            "com.ixteno.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            "com.ixteno.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }
}
