package com.dev.app.abdelbasset.hamouda;

/**
 * Shoutcast lookup callback that shows track info for the captured item.
 */
final class Audio492747$16 implements HtmlFetchTask.ResultListener {
    final AudioItem val$item;
    final Audio492747 this$0;

    Audio492747$16(Audio492747 audio492747, AudioItem audioItem) {
        this.this$0 = audio492747;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only error types -3 and -1 keep the error text; other failures are dropped silently.
        if (errorType == -3 || errorType == -1) {
            this.this$0.lastBadHtml = error;
        }
    }
}
