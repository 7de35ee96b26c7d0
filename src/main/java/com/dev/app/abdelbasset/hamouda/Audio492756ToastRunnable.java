/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class Audio492756ToastRunnable implements Runnable {

	final Audio492756 outer;

	Audio492756ToastRunnable(Audio492756 audio492756) {
		outer = audio492756;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
