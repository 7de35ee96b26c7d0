/*
 * Runnable that completes a track-info request on an Audio492747 using only the AudioItem. It
 * closes dialog 3, clears the pending task and track, takes the title and description from the
 * item, resets the scroll and opens dialog 2.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492747ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio492747 activity;

    Audio492747ShowInfoRunnable(Audio492747 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier lookup do not show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
