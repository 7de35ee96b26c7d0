/*
 * Sends the outcome of an HTML fetch to the Audio492748 activity. A result is shown as track info
 * for the held item; errors update the activity's lastHtml.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492748DetailsListener implements HtmlFetchTask.ResultListener {
    Audio492748DetailsListener(Audio492748 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 store the stream URL in lastHtml; any other code is dropped.
        if ((code != -3) && (code != -1)) {
            return;
        }
        activity.lastHtml = streamUrl;
    }

    private final Audio492748 activity;
    private final AudioItem   item;
}
