package com.dev.app.abdelbasset.hamouda;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio492762$18 implements Runnable {
   final Audio492762 this$0;
   final AudioItem val$audioItem;

   Audio492762$18(Audio492762 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.infoLoader = null;
      this.this$0.pendingItem = null;
      this.this$0.infoTitle = this.val$audioItem.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
