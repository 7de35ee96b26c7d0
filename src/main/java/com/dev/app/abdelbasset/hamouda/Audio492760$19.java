package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class Audio492760$19 implements Runnable {
    final Audio492760 this$0;

    Audio492760$19(Audio492760 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
	    // Dialog 3 is removed before the toast so it does not stay on screen after the failure.
	    this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
