package com.ixteno;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new cache map, for AudioCacheService, and
 * registers it under that name before it reports LOADED. A missing file gives FILE_NOT_FOUND and
 * an unreadable one ERROR. The reports carry the extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixteno.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A missing file is never read and gives FILE_NOT_FOUND; only a file that reads and parses
        // is registered.
        if (getFileStreamPath(fileName).exists()) {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // putExtras copies every extra of the request, FILENAME included, so receivers can tell
        // which file the result is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.ixteno.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
