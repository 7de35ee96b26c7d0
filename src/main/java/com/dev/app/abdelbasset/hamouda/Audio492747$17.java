package com.dev.app.abdelbasset.hamouda;

/**
 * Shows track info for a non-stream item once the lookup returns, with or without results.
 */
final class Audio492747$17 implements TrackInfoListener {
    final AudioItem val$item;
    final Audio492747 this$0;

    Audio492747$17(Audio492747 audio492747, AudioItem audioItem) {
        this.this$0 = audio492747;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo results) {
        // Dialog 3 is closed before dialog 2 opens so both are never shown together.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (results != null) {
            this.this$0.trackInfoArtist = results.artist;
            this.this$0.trackInfoAlbum = results.album;
            this.this$0.trackInfoYear = results.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
