/*
 * Fetches a remote track's tags: ReadTask calls setSource in the background with the URL and no
 * request headers.
 */
package com.dev.app.abdelbasset.hamouda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track: execute(url). */
public class StreamInfoTask extends TrackInfo.ReadTask<String> {
	public StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
