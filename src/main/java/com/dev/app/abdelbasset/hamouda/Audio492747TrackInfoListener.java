/*
 * Lookup callback that writes a TrackInfo result into an Audio492747 and shows it. Dialog 3 is
 * closed, the pending task and track are cleared, the item supplies the title and description, and
 * dialog 2 opens with the scroll reset.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492747TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio492747 activity;

    Audio492747TrackInfoListener(Audio492747 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo results) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (results != null) {
            this.activity.trackInfoArtist = results.artist;
            this.activity.trackInfoAlbum = results.album;
            this.activity.trackInfoYear = results.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
