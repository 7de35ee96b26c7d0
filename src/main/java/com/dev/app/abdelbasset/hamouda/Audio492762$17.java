package com.dev.app.abdelbasset.hamouda;

/**
 * Fills the activity's track info fields from the lookup result. When the result is null, artist,
 * album and year are left blank.
 */
final class Audio492762$17 implements TrackInfoListener {
   final Audio492762 this$0;
   final AudioItem val$audioItem;

   Audio492762$17(Audio492762 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog with id 3 is closed before the info dialog with id 2 opens.
      this.this$0.removeDialog(3);
      this.this$0.infoLoader = null;
      this.this$0.pendingItem = null;
      this.this$0.infoTitle = this.val$audioItem.title;
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoYear = trackInfo.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$audioItem.description;
      // The fields are populated before dialog 2 is shown, so the dialog displays the new values.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
