package com.dev.app.abdelbasset.hamouda;

import android.content.Context;

/** The app's name, as shown in shared texts. */
final class AppStrings {
	/**
	 * The context is not read. The app name resource is fixed.
	 */
	static int getAppNameResId(Context context) {
		return R.string.app_name;
	}

	static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
