package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

/**
 * Closes dialog 3 and only shows a toast. The track-info fields and the pending fetch are left
 * untouched.
 */
final class Audio492755ToastRunnable implements Runnable {

	final Audio492755 owner;

	Audio492755ToastRunnable(Audio492755 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner is passed as the Context, so the message is resolved from its resources.
		Toast.makeText(owner,
			       R.string.unable_to_get_track_info,
			       Toast.LENGTH_LONG).show();
	}
}
