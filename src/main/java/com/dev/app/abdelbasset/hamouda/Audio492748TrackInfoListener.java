/*
 * Takes fetched track metadata and opens the Audio492748 track-info dialog with it, using the same
 * reset steps as Audio492748ShowInfoRunnable.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492748TrackInfoListener implements TrackInfoListener {
    Audio492748TrackInfoListener(Audio492748 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the finished task and pending track are dropped before the
        // fields for dialog 2 are filled.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo is handled like missing metadata: artist, album and year become empty
        // strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio492748 activity;
    private final AudioItem   item;

}
