package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio492747$19 implements Runnable {
    final Audio492747 this$0;

    Audio492747$19(Audio492747 audio492747) {
        this.this$0 = audio492747;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
