package com.dev.app.abdelbasset.hamouda;

/**
 * Fallback that shows track info using only the item's own title and description.
 */
final class Audio492747$18 implements Runnable {
    final AudioItem val$item;
    final Audio492747 this$0;

    Audio492747$18(Audio492747 audio492747, AudioItem audioItem) {
        this.this$0 = audio492747;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
