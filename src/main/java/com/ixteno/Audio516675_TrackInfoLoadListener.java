package com.ixteno;

/**
 * Listener bound to one play item that forwards the loaded stream stats back to the activity.
 */
final class Audio516675_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio516675 activity;
    final AudioItem item;

    Audio516675_TrackInfoLoadListener(Audio516675 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats streamStats) {
        activity.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onError(String text, int code) {
        // Only error codes -3 and -1 keep the returned text; other codes are dropped.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = text;
        }

        new Audio516675_TrackInfoErrorToast(activity).run();
    }
}
