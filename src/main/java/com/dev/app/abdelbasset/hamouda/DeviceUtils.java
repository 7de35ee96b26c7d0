package com.dev.app.abdelbasset.hamouda;

import android.os.Environment;

public final class DeviceUtils {
	/** External storage is mounted and writable, so the download cache can be used. */
	public static boolean hasExternalWRPermission() {
		// Only the storage state is checked; no runtime permission is queried.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
