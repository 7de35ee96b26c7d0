/*
 * Shows an item's own title and description in dialog 2 without track metadata. It closes dialog
 * 3, clears the active task and pending track, and blanks the artist, album, year and Shoutcast
 * fields before opening the dialog.
 */
package com.dev.app.abdelbasset.hamouda;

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

        activity.activeTask = null;
        activity.pendingTrack = null;

        // Showing description.
        activity.trackInfoTitle = item.title;     

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Reset to zero on each run, like the other fields, so nothing from the previous item
        // carries over.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
