/*
 * Dismisses dialog 3 on the Audio492751 activity before a long toast is shown with the
 * unable_to_get_track_info string.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

/**
 * Shows a toast stating that track info is unavailable
 */
final class Audio492751ToastRunnable implements Runnable {
    Audio492751ToastRunnable(Audio492751 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio492751 activity;
}
