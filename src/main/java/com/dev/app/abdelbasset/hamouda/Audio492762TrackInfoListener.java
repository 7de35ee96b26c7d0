/*
 * Copies a lookup result into the activity's info fields and shows dialog 2, after closing dialog
 * 3 and clearing infoLoader and pendingItem. Title and description come from the item; only
 * artist, album and year come from the result.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492762TrackInfoListener implements TrackInfoListener {
   final Audio492762 activity;
   final AudioItem item;

   Audio492762TrackInfoListener(Audio492762 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.infoLoader = null;
      this.activity.pendingItem = null;
      this.activity.infoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year blank.
      if(trackInfo != null) {
         this.activity.infoArtist = trackInfo.artist;
         this.activity.infoAlbum = trackInfo.album;
         this.activity.infoYear = trackInfo.year;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoYear = "";
      }

      this.activity.infoShoutcast = "";
      this.activity.infoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
