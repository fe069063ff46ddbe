package com.ixteno;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, for
 * AudioCacheService, and reports SAVED or ERROR with FILENAME. It is started as a foreground
 * service and stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache workers show while in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_cache_saving))
            .setSmallIcon(R.drawable.ic_audio_cache)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is started as a foreground service, so it must call startForeground soon
        // after it starts. Doing it in onCreate covers every start, not just the first intent.
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixteno.extra.FILENAME");
        // Null when no map is registered under this name, including a missing FILENAME. Then
        // nothing is written and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        // A reply is always sent, even on failure. It carries FILENAME so a receiver can tell
        // which save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.ixteno.AudioCacheSaver.broadcast." + result)
                .putExtra("com.ixteno.extra.FILENAME", fileName));
    }
}
