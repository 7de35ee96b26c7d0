/*
 * Shows the item's title and description in dialog 2 with every other info field blank, after
 * closing dialog 3 and clearing infoLoader and pendingItem; these are the same steps
 * Audio492762TrackInfoListener takes for a null result.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492762ShowInfoRunnable implements Runnable {
   final Audio492762 activity;
   final AudioItem item;

   Audio492762ShowInfoRunnable(Audio492762 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.infoLoader = null;
      this.activity.pendingItem = null;
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoShoutcast = "";
      this.activity.infoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
