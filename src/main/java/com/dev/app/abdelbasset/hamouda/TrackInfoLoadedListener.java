package com.dev.app.abdelbasset.hamouda;

// Shows the track info dialog with the received track info, if any.
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio492759 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio492759 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so only one is on screen.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year and the item's
		// own title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
