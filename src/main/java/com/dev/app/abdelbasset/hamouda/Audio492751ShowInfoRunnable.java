package com.dev.app.abdelbasset.hamouda;

/**
 * Opens the info dialog with only the item's title and description, leaving every looked-up field
 * empty.
 */
final class Audio492751ShowInfoRunnable implements Runnable {
    Audio492751ShowInfoRunnable(Audio492751 $this, AudioItem item) {
        this.$this = $this;
        this.item = item;
    }

    @Override
    public final void run() {
        $this.removeDialog(3);
        Audio492751.clearTrackInfo($this);
        // The view is prepared here before the fields are set, while the listener prepares it
        // after binding.
        Audio492751.prepareTrackInfoView($this);
        $this.trackInfoTitle = item.title;
        $this.trackInfoArtist = "";
        $this.trackInfoAlbum = "";
        $this.trackInfoYear = "";
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = item.description;
        Audio492751.bindTrackInfo($this);
        $this.showingTrackInfo = true;
        $this.showDialog(2);
    }

    private final Audio492751 $this;
    private final AudioItem   item;
}
