package com.dev.app.abdelbasset.hamouda;

/**
 * Opens the info dialog with only the item's title and description, leaving every looked-up field
 * empty.
 */
final class Audio492748ShowInfoRunnable implements Runnable {
    Audio492748ShowInfoRunnable(Audio492748 $this, AudioItem item) {
        this.$this = $this;
        this.item = item;
    }

    @Override
    public final void run() {
        $this.removeDialog(3);
        $this.trackInfoTask = null;
        $this.pendingTrack = null;
        $this.trackInfoTitle = item.title;
        $this.trackInfoArtist = "";
        $this.trackInfoAlbum = "";
        $this.trackInfoYear = "";
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = item.description;
        $this.trackInfoScrollY = 0;
        $this.showingTrackInfo = true;
        $this.showDialog(2);
    }

    private final Audio492748 $this;
    private final AudioItem   item;

}
