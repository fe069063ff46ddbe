package com.ixteno;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, for
 * AudioCacheService. SET_DOWNLOADED marks KEY downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map) and saves that file,
 * then reports SAVED or ERROR with the extras of the request. It is started as a foreground
 * service and stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
        "com.ixteno.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses its own id, so this service and AudioCacheSaver each post their own notification.
        startForeground(R.id.audio_cache_update_notification,
            AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) { return; }
        String fileName = intent.getStringExtra("com.ixteno.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixteno.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A registered map comes first, so the change lands in the copy the cache already
                // holds in memory. A new map starts at the default size.
                map = getFileStreamPath(fileName).exists()
                    ? AudioCacheMap.read(this, fileName)
                    : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // All three changes are made before the single write, so the saved file never holds
            // only part of them.
            map.setFilePath(key, intent.getStringExtra("com.ixteno.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            // Reported as ERROR.
        }
        // Copies every extra of the request, including KEY and AUDIO_CACHE_FILENAME, so a receiver
        // can match the reply to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.ixteno.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
