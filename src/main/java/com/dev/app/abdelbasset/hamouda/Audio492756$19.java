package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be obtained.
 */
final class Audio492756$19 implements Runnable {

	final Audio492756 outer;

	Audio492756$19(Audio492756 audio492756) {
		outer = audio492756;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
