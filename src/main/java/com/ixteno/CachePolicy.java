package com.ixteno;

import java.io.File;

/**
 * When the audio cache may be used: its files are trusted only while the cache folder is there,
 * and downloads start only while that folder also has room for them.
 */
class CachePolicy {

    /**
     * Free space the cache folder must have before a download starts.
     */
    static final long MIN_FREE_BYTES = 32L * 1024 * 1024;

    private CachePolicy() {}

    /**
     * True when the cache folder is known and present (it is made if missing), so cached files
     * can be kept and used.
     */
    static boolean isAutoCacheEnabled() {
        String dir = AudioCacheMap.defaultDirectory;
        if (dir == null) { return false; }
        File folder = new File(dir);
        // Checking can create the folder. The result is false when it cannot be made, for example
        // when a plain file has that name.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * True when items may be downloaded ahead: the cache folder is usable and has room.
     */
    static boolean isPrefetchEnabled() {
        return isAutoCacheEnabled()
            && new File(AudioCacheMap.defaultDirectory).getUsableSpace() >= MIN_FREE_BYTES;
    }

    /**
     * True when a download may start now; the same test as {@link #isPrefetchEnabled}.
     */
    static boolean canDownload() {
        return isPrefetchEnabled();
    }
}
