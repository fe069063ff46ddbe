package com.ixteno;

/**
 * Statistics of a live stream's server, read from its Shoutcast status page.
 */
final class StreamStats {

    /**
     * EMPTY has an empty song and all counts zero. Only this instance means "no statistics", so an
     * equal new StreamStats("") does not.
     */
    private static final StreamStats EMPTY = new StreamStats("");

    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    /**
     * Non-zero when the server has a source online.
     */
    int serverStatus;

    private final String currentSong;

    /**
     * currentSong must not be null, to keep the promise of getCurrentSong.
     */
    StreamStats(String currentSong) {
        this.currentSong = currentSong;
    }

    /**
     * The shared "no statistics" instance; screens compare with it by reference.
     */
    static StreamStats empty() {
        return EMPTY;
    }

    /**
     * Title of the song being played, never null.
     */
    String getCurrentSong() {
        return currentSong;
    }
}
