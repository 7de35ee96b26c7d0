/*
 * Continues a track-info fetch: a result goes to the audio object's showTrackInfo with the item,
 * and an error coded -3 or -1 stores the returned html in lastBadHtml.
 */
package com.dev.app.abdelbasset.hamouda;

// Normal fetch continuation.
final class TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	final Audio492759 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio492759 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
