/*
 * A Runnable that closes dialog 3 on the Audio516698 instance and shows a long toast saying that
 * track info could not be obtained.
 */
package com.ixteno;

import android.widget.Toast;

final class Audio516698_TrackInfoErrorToast implements Runnable {

    final Audio516698 audio;

    Audio516698_TrackInfoErrorToast(Audio516698 audio) {

        this.audio = audio;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
