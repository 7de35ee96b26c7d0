/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem. A result goes to the activity's
 * showTrackInfo, codes -3 and -1 keep the returned html in lastBadHtml, and -2 or any other code
 * is ignored.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492762DetailsListener implements HtmlFetchTask.ResultListener {
   final Audio492762 activity;
   final AudioItem item;

   Audio492762DetailsListener(Audio492762 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
         return;
      case -2:
      default:
      }
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }
}
