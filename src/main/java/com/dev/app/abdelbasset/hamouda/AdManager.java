package com.dev.app.abdelbasset.hamouda;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad service: this build shows no ads. */
final class AdManager {
	/** Hides the ad's place in the layout. */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		// A null layout is allowed, and then nothing changes.
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing to resume without an ad service. */
	static void resume() {
	}
}
