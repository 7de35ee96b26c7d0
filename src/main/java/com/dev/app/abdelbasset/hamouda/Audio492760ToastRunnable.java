/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class Audio492760ToastRunnable implements Runnable {
    final Audio492760 activity;

    Audio492760ToastRunnable(Audio492760 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
	    this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
