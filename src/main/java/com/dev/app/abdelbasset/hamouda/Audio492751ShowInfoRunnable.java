/*
 * Shows the track-info dialog for an item when no metadata was fetched. It dismisses dialog 3 and
 * clears the pending task and track. It takes title and description from the item, blanks artist,
 * album, year and Shoutcast text, resets the scroll offset and opens dialog 2.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492751ShowInfoRunnable implements Runnable {
    Audio492751ShowInfoRunnable(Audio492751 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio492751 activity;
    private final AudioItem   item;
}
