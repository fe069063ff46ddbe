package com.ixteno;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio516697 audio;

    TrackInfoErrorToast(Audio516697 audio1) {

        audio = audio1;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
