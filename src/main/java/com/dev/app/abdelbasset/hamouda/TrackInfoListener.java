package com.dev.app.abdelbasset.hamouda;

/**
 * ReadTask calls this from onPostExecute, on the main thread.
 */
public interface TrackInfoListener {
	/** Called on the main thread; info is null when the tags could not be read. */
	void onTrackInfo(TrackInfo info);
}
