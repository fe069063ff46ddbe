/*
 * Runnable that closes the track-info progress dialog on its Audio516696 screen and shows a long
 * toast that the track info could not be fetched.
 */
package com.ixteno;

import android.widget.Toast;

final class Audio516696_TrackInfoErrorToast
implements Runnable {
    final Audio516696 audio;

    Audio516696_TrackInfoErrorToast(Audio516696 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio516696.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
