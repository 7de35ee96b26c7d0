package com.dev.app.abdelbasset.hamouda;

// Shows the track info dialog with only the item's own title and description.
final class TrackInfoFallbackTask implements Runnable {
	final Audio492759 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio492759 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as TrackInfoLoadedListener with no track info.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
