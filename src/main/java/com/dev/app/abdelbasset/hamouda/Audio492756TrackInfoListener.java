/*
 * Fills the owning screen's track info fields from a lookup result for one item after clearing the
 * pending task and item, then closes dialog 3 and opens dialog 2.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492756TrackInfoListener
	implements TrackInfoListener
{

	final Audio492756 outer;
	final AudioItem item;

	Audio492756TrackInfoListener(Audio492756 asc, AudioItem audioitem)
	{
		this.outer = asc;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values left from an earlier item are not
		// shown.
		if (result != null)
		{
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
