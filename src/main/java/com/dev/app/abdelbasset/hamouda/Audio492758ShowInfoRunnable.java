/*
 * Shows track details built from the AudioItem alone: it removes dialog 3, clears infoTask and
 * pendingItem, fills the title and description, blanks the artist, album, year and shoutcast
 * fields, resets the scroll position and shows dialog 2.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492758ShowInfoRunnable
  implements Runnable
{
	final Audio492758 outer;
	final AudioItem item;

	Audio492758ShowInfoRunnable(Audio492758 audio492758, AudioItem audioItem)
	{
		this.outer=audio492758;
		item = audioItem;
	}

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
