package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio492762$19 implements Runnable {
   final Audio492762 this$0;

   Audio492762$19(Audio492762 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1);
      toast.show();
   }
}
