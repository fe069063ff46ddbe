package com.ixteno;

/**
 * Receives the tags of an audio file on the main thread.
 */
interface TrackInfoCallback {

    /**
     * info is null when the file has no tags or could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
