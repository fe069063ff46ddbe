package com.ixteno;

/**
 * One entry of an audio cache map: the state of a track and the file it was downloaded to.
 */
class CacheItem {

    /**
     * Cache and playback states of an entry.
     */
    enum CacheState {
        /** Nothing known, or the cached copy is gone. */
        NONE,
        /** In the cache, or ready to be downloaded again. */
        READY,
        /** Waiting for the downloader. */
        QUEUED,
        /**
         * The states from here to ERROR follow a download. The ones after it follow playback of
         * the entry.
         */
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        /** Playing from the cached file. */
        PLAYING,
        /** Playing from the network. */
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True while the downloaded file is kept as the entry's copy.
     */
    boolean persistent;

    /**
     * The downloaded file: a bare name in the map's directory, or a full path.
     */
    String fileName = "";

    /**
     * New items start as NONE, which empty() relies on.
     */
    CacheState state = CacheState.NONE;

    /**
     * Saved playback position.
     */
    int progress;

    /**
     * An item with no file, in state NONE.
     */
    static CacheItem empty() {
        // Returns a new instance on each call, so changing one does not affect another.
        return new CacheItem();
    }
}
