/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched;
 * TrackInfoLoadListener runs it when a lookup fails.
 */
package com.ixteno;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio516697 audio;

    TrackInfoErrorToast(Audio516697 audio) {

        this.audio = audio;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
