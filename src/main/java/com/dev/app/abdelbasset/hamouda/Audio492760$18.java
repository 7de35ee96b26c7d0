package com.dev.app.abdelbasset.hamouda;

final class Audio492760$18 implements Runnable {
    final Audio492760 this$0;
    final AudioItem item;

    Audio492760$18(Audio492760 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
	    // Same screen as the TrackInfoListener path with empty details, used when no lookup result
	    // is available.
	    this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
	    this.this$0.trackInfoTitle = this.item.title;
	    this.this$0.trackInfoArtist = "";
	    this.this$0.trackInfoAlbum = "";
	    this.this$0.trackInfoYear = "";
	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
	    this.this$0.showingTrackInfo = true;
	    this.this$0.showDialog(2);
    }
}
