package com.dev.app.abdelbasset.hamouda;

/**
 * Fills the track info fields from a lookup result and opens dialog 2 in place of dialog 3.
 */
final class Audio492748TrackInfoListener implements TrackInfoListener {
    Audio492748TrackInfoListener(Audio492748 $this, AudioItem item) {
        this.$this = $this;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left open beneath the info dialog.
        $this.removeDialog(3);
        $this.trackInfoTask = null;
        $this.pendingTrack = null;
        $this.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the title and description from the item and
        // empty artist, album and year.
        if (trackInfo != null) {
            $this.trackInfoArtist = trackInfo.artist;
            $this.trackInfoAlbum = trackInfo.album;
            $this.trackInfoYear = trackInfo.year;
        } else {
            $this.trackInfoArtist = "";
            $this.trackInfoAlbum = "";
            $this.trackInfoYear = "";
        }
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = item.description;
        $this.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown, so the dialog sees that track info is being
        // shown.
        $this.showingTrackInfo = true;
        $this.showDialog(2);
    }

    private final Audio492748 $this;
    private final AudioItem   item;

}
