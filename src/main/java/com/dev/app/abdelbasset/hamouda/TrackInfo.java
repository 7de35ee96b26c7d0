package com.dev.app.abdelbasset.hamouda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** The tags of a track; a field is null when its tag is absent. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags of one source (set on the retriever by the subclass) in the background and
	 * hands them to the listener on the main thread, null when the source cannot be read.
	 */
	abstract static class ReadTask<Source> extends AsyncTask<Source, Void, TrackInfo> implements InfoLoadTask {
		private final TrackInfoListener listener;

		ReadTask(TrackInfoListener listener) {
			this.listener = listener;
		}

		/**
		 * Any exception thrown here makes the result null.
		 */
		abstract void setSource(MediaMetadataRetriever retriever, Source source) throws Exception;

		@Override
		protected TrackInfo doInBackground(Source... sources) {
			// Only sources[0] is read, so execute takes exactly one source.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setSource(retriever, sources[0]);
				TrackInfo info = new TrackInfo();
				// extractMetadata returns null for an absent tag.
				info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				return info;
			} catch (Exception e) {
				return null;
			} finally {
				try {
					// Release runs even when reading fails; its IOException is dropped because the
					// result is already decided.
					retriever.release();
				} catch (IOException ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			// AsyncTask skips this after a cancel, so a cancelled task never reaches the listener.
			listener.onTrackInfo(info);
		}
	}
}
