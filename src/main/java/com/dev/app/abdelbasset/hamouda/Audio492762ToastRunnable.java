/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class Audio492762ToastRunnable implements Runnable {
   final Audio492762 activity;

   Audio492762ToastRunnable(Audio492762 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
