package com.dev.app.abdelbasset.hamouda;

final class Audio492760$17 implements TrackInfoListener {
    final Audio492760 this$0;
    final AudioItem item;

    Audio492760$17(Audio492760 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	    // Dialog 3 is removed before the info dialog (2) opens, so the two never show together.
	    this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
	    this.this$0.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
	        this.this$0.trackInfoArtist = trackInfo.artist;
	        this.this$0.trackInfoAlbum = trackInfo.album;
	        this.this$0.trackInfoYear = trackInfo.year;
        } else {
	        // When no info is found, the old values are replaced with empty strings so the dialog
	        // does not show the previous track's details.
	        this.this$0.trackInfoArtist = "";
	        this.this$0.trackInfoAlbum = "";
	        this.this$0.trackInfoYear = "";
        }

	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
	    this.this$0.showingTrackInfo = true;
	    this.this$0.showDialog(2);
    }
}
