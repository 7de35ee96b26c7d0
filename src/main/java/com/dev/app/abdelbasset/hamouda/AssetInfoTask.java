package com.dev.app.abdelbasset.hamouda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track: execute(getAssets().openFd(path)). */
public class AssetInfoTask extends TrackInfo.ReadTask<AssetFileDescriptor> {
	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
		try {
			// The offset and length limit reading to this asset's slice of the shared package
			// file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			// The retriever no longer needs the descriptor once the source is set.
			fd.close();
		}
	}
}
