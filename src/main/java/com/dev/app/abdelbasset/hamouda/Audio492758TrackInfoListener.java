/*
 * Receives looked-up track details for one AudioItem and shows them: it closes dialog 3, clears
 * infoTask and pendingItem, fills the track info fields, resets the scroll position and opens
 * dialog 2.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492758TrackInfoListener
  implements TrackInfoListener
{
  final Audio492758 outer;
  final AudioItem item;

  Audio492758TrackInfoListener(Audio492758 audio492758, AudioItem audioItem)
 {
    this.outer=audio492758;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // A null result blanks the artist, album and year fields, so no values from an earlier track
    // remain shown.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
