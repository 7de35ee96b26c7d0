package com.dev.app.abdelbasset.hamouda;

final class Audio492760$16 implements HtmlFetchTask.ResultListener {
    final Audio492760 this$0;
    final AudioItem item;

    Audio492760$16(Audio492760 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        this.this$0.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message.
        if(errorCode != -3 && errorCode != -1) {
            return;
        }
	    this.this$0.lastStatusHtml = message;
    }
}
