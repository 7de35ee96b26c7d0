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
		// Same display as TrackInfoLoadedListener with no track info, except dialogs are dismissed
		// before the fields are filled.
		audio.removeDialog(3);
		Audio492759.clearTrackInfoFields(audio);
		Audio492759.dismissTrackInfoDialogs(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio492759.refreshTrackInfoLabels(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
