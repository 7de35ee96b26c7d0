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
      this.this$0.dismissLoading();
      // Runs before the fields are set, so the values assigned below are not cleared. This order
      // is the reverse of the one used in $17.
      this.this$0.resetTrackInfo();
      this.this$0.infoTitle = this.val$audioItem.c;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$audioItem.d;
      this.this$0.populateTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
