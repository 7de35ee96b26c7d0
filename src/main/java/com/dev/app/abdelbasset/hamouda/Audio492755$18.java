package com.dev.app.abdelbasset.hamouda;

/**
 * Shows the item's title and description with every other field empty. It closes dialog 3 and
 * stops the fetch timer.
 */
final class Audio492755$18 implements Runnable {

	final Audio492755 owner;
	final AudioItem item;

	Audio492755$18(Audio492755 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelFetchTimer();
		// This runs before the fields are reset, so the notification may show the values left over
		// from before.
		owner.showTrackInfoInNotification();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cacheTrackInfoDialogItems();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
