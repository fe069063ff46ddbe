package com.ixteno;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio516675$19 implements Runnable {
    final Audio516675 activity;

    Audio516675$19(Audio516675 audio516675) {
        this.activity = audio516675;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
