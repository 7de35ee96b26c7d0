/*
 * Takes a finished track-info lookup and fills the activity's track-info fields from it. It first
 * closes dialog 3 and clears the active task and pending track, then opens dialog 2. A null result
 * leaves artist, album and year as empty strings, and the Shoutcast field is always cleared.
 */
package com.dev.app.abdelbasset.hamouda;

final class TrackInfoReadyListener implements TrackInfoListener {
    /**
     * Outer Audio492757 reference.
     */
    final Audio492757 activity;

    final AudioItem item;

    TrackInfoReadyListener(Audio492757 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Track info was retrieved.
     * @param info The track info.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);

        activity.activeTask = null;
        activity.pendingTrack = null;

        activity.trackInfoTitle = item.title;

        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        // Both values are set before showDialog(2), so they are already in place when the dialog
        // is created.
        activity.showingTrackInfo = true;
        activity.showDialog(2);

    }
}
