/*
 * Shows looked-up metadata for one AudioItem on the owner. It closes dialog 3, clears the pending
 * fetch, fills the track-info fields and opens dialog 2. A null TrackInfo leaves artist, album and
 * year empty, so only the title and description show.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492755TrackInfoListener implements TrackInfoListener {

	final Audio492755 owner;
	final AudioItem item;

	Audio492755TrackInfoListener(Audio492755 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
