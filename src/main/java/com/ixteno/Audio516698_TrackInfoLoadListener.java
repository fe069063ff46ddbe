/*
 * Passes MetadataTask results to the Audio516698 instance. On success, showTrackInfo gets the item
 * and the stream stats. On failure, the error toast runs in every case.
 */
package com.ixteno;

final class Audio516698_TrackInfoLoadListener implements MetadataTask.LoadListener {

    final Audio516698 audio;

    final AudioItem item;

    Audio516698_TrackInfoLoadListener(Audio516698 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats stats) {

        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String text, int code) {

        // Only codes -3 and -1 keep the error text in lastBadHtml. Other codes just show the
        // toast.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = text;
        }

        new Audio516698_TrackInfoErrorToast(audio).run();
    }
}
