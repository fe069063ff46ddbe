package com.ixteno;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio516692_TrackInfoErrorToast
implements Runnable {
    final Audio516692 audio;

    Audio516692_TrackInfoErrorToast(Audio516692 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio516692.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
