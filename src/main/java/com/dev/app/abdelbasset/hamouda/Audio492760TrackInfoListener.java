/*
 * Takes a track-info lookup result into the activity's trackInfo fields and shows dialog 2, after
 * closing dialog 3 and clearing trackInfoTask and trackInfoItem. The title and description always
 * come from the item; only artist, album and year come from the result, and shoutcast is always
 * blank.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492760TrackInfoListener implements TrackInfoListener {
    final Audio492760 activity;
    final AudioItem item;

    Audio492760TrackInfoListener(Audio492760 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	    this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
	    this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if(trackInfo != null) {
	        this.activity.trackInfoArtist = trackInfo.artist;
	        this.activity.trackInfoAlbum = trackInfo.album;
	        this.activity.trackInfoYear = trackInfo.year;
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
