/*
 * Receives the outcome of a MetadataTask lookup for item: on success the stats go to
 * showTrackInfo, and on failure the error toast is shown.
 */
package com.ixteno;

final class TrackInfoLoadListener implements MetadataTask.LoadListener {

    final Audio516697 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio516697 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamStats stats) {

        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String message, int status) {

        // For statuses -3 and -1 the message is kept in lastBadHtml; other codes only show the
        // toast.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = message;
        }

        new TrackInfoErrorToast(audio).run();
    }
}
