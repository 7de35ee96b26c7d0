/*
 * Passes the result of an HTML fetch for one audio item back to the activity, sending metadata to
 * showTrackInfo and keeping the error message only for two error codes.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492760DetailsListener implements HtmlFetchTask.ResultListener {
    final Audio492760 activity;
    final AudioItem item;

    Audio492760DetailsListener(Audio492760 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message.
        if(errorCode != -3 && errorCode != -1) {
            return;
        }
	    this.activity.lastStatusHtml = message;
    }
}
