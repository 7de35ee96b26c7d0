package com.dev.app.abdelbasset.hamouda;

/**
 * Shows the item's title and description with every other field empty. It closes dialog 3 and
 * clears the pending fetch.
 */
final class Audio492755ShowInfoRunnable implements Runnable {

	final Audio492755 owner;
	final AudioItem item;

	Audio492755ShowInfoRunnable(Audio492755 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are blanked so nothing
		// from an earlier item remains.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll starts at the top for each item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
