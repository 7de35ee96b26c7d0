/*
 * Runnable that closes dialog 3 on an Audio492747 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class Audio492747ToastRunnable implements Runnable {
    final Audio492747 activity;

    Audio492747ToastRunnable(Audio492747 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
