package com.ixteno;

/**
 * Listener bound to one play item that forwards the loaded stream stats back to the activity.
 */
final class Audio516675$16 implements MetadataTask.LoadListener {
    final Audio516675 activity;
    final AudioItem val$playItem;

    Audio516675$16(Audio516675 audio516675, AudioItem audioItem) {
        activity = audio516675;
        val$playItem = audioItem;
    }

    @Override
    public final void onLoaded(StreamStats streamStats) {
        activity.showTrackInfo(val$playItem, streamStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text; other codes are dropped.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = str;
        }

        new Audio516675$19(activity).run();
    }
}
