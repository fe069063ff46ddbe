package com.ixteno;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio516675_TrackInfoErrorToast implements Runnable {
    final Audio516675 activity;

    Audio516675_TrackInfoErrorToast(Audio516675 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
