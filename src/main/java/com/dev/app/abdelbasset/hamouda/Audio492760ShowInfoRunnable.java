/*
 * Fills the activity's track-info fields from the item alone and shows dialog 2, after closing
 * dialog 3 and clearing the pending trackInfoTask and trackInfoItem; artist, album, year and
 * shoutcast are left blank.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492760ShowInfoRunnable implements Runnable {
    final Audio492760 activity;
    final AudioItem item;

    Audio492760ShowInfoRunnable(Audio492760 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
	    // Same screen as the TrackInfoListener path with empty details, used when no lookup result
	    // is available.
	    this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
	    this.activity.trackInfoTitle = this.item.title;
	    this.activity.trackInfoArtist = "";
	    this.activity.trackInfoAlbum = "";
	    this.activity.trackInfoYear = "";
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
        // Sets the stored scroll offset back to 0 for the new details.
        this.activity.trackInfoScrollY = 0;
	    this.activity.showingTrackInfo = true;
	    this.activity.showDialog(2);
    }
}
