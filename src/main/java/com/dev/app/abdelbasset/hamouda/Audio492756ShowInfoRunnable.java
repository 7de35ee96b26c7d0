/*
 * Shows the track info dialog for one item from only its own title and description. It first drops
 * dialog 3, clears the pending task and item, and blanks the other fields, then resets scrolling
 * before calling showDialog(2).
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492756ShowInfoRunnable
	implements Runnable
{

	final Audio492756 outer;
	final AudioItem item;

	Audio492756ShowInfoRunnable(Audio492756 asc, AudioItem audioitem)
	{
		this.outer = asc;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
