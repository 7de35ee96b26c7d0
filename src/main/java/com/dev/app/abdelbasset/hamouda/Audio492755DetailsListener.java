/*
 * Passes one AudioItem's HTML fetch outcome to its Audio492755 owner. A result shows the track
 * info; error codes -3 and -1 keep the raw response in lastBadHtml.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492755DetailsListener implements HtmlFetchTask.ResultListener {

	final Audio492755 owner;
	final AudioItem item;

	Audio492755DetailsListener(Audio492755 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String response, 
				    int errorCode) {
		switch (errorCode) {
		case -3:
			owner.lastBadHtml = response;
			break;

		case -1:
			owner.lastBadHtml = response;
			break;

		default:
			// Nothing.
		}
	}
}
