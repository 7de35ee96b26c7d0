/*
 * Reports a failed track-info lookup: it closes dialog 3 on the held Audio492757, then shows a
 * long toast.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
     /**
     * Outer Audio492757 reference.
     */
    final Audio492757 activity;

    TrackInfoFailureRunnable(Audio492757 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog instead of just hiding it, so a later showDialog(3)
        // builds it anew.
        activity.removeDialog(3);
        Toast.makeText(activity, 
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
