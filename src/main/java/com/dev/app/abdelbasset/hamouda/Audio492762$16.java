package com.dev.app.abdelbasset.hamouda;

/**
 * Handles HTML fetch results for one audio item. When a result arrives, the track info dialog is
 * shown for that item.
 */
final class Audio492762$16 implements HtmlFetchTask.ResultListener {
   final Audio492762 this$0;
   final AudioItem val$audioItem;

   Audio492762$16(Audio492762 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      // For codes -1 and -3, the HTML is kept on the activity. Code -2 and any other code are
      // ignored.
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
         return;
      case -2:
      default:
      }
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$audioItem, info);
   }
}
