/*
 * Receives an HtmlFetchTask outcome for one AudioItem, hands fetched ShoutcastInfo to the
 * activity's showTrackInfo, and stores the error text in lastBadHtml only for error types -3 and
 * -1.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492747DetailsListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio492747 activity;

    Audio492747DetailsListener(Audio492747 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String error, int errorType) {
        if (errorType == -3 || errorType == -1) {
            this.activity.lastBadHtml = error;
        }
    }
}
