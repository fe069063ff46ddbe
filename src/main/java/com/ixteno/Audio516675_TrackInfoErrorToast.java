/*
 * Runnable that closes the track-info progress dialog on the given activity and shows a long toast
 * saying the track info could not be fetched.
 */
package com.ixteno;

import android.widget.Toast;

final class Audio516675_TrackInfoErrorToast implements Runnable {
    final Audio516675 activity;

    Audio516675_TrackInfoErrorToast(Audio516675 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio516675.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
