package com.dev.app.abdelbasset.hamouda;

/**
 * Shows only the item's title and description; the other track fields are cleared.
 */
final class TrackInfoShowRunnable implements Runnable {
     /**
     * Outer Audio492757 reference.
     */
    final Audio492757 activity;

    final AudioItem item;

    TrackInfoShowRunnable(Audio492757 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        activity.stopMetadataRefresh();
        // The refresh runs before the fields are set, so it may show the previous values until
        // dialog 2 is shown.
        activity.refreshTrackInfoDialog();

        // Showing description.
        activity.trackInfoTitle = item.title;     

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.clearMetadataTextView();

        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
