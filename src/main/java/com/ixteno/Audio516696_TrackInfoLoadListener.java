/*
 * Passes a metadata fetch result to the activity: stats go to showTrackInfo along with the item,
 * and an error shows the track info error toast.
 */
package com.ixteno;

final class Audio516696_TrackInfoLoadListener
implements MetadataTask.LoadListener {
    final Audio516696 audio;
    final AudioItem item;

    Audio516696_TrackInfoLoadListener(Audio516696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStats streamStats) {
        this.audio.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onError(String html, int code) {
        // only codes -3 and -1 keep the received text
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }

        // The toast runnable is run directly on the calling thread, not posted.
        new Audio516696_TrackInfoErrorToast(this.audio).run();
    }
}
