package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio492759 audio;

	TrackInfoErrorRunnable(Audio492759 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first so it does not stay over the message.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
