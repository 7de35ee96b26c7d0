package com.dev.app.abdelbasset.hamouda;

/**
 * Passes Shoutcast results to the activity that was given at construction, for one audio item.
 */
final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
   /**
     * Outer Audio492757 reference.
     */
    final Audio492757 activity;

    final AudioItem item;

    ShoutcastResultListener(Audio492757 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shoutcast info was retrieved.
     * @param info The Shoutcast info.
     */
    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    /**
     * Shoutcast info retrieval failed.
     * @param message The text returned with the failure.
     * @param responseCode The failure code.
     */
    @Override
    public final void onError(String message, int responseCode)
    {
        // Only codes -3 and -1 store the message as metadata HTML; every other failure code is
        // ignored.
        switch(responseCode) {
            case -3: 
            case -1: 
                activity.lastMetadataHtml = message;   
                break;
            default:
                break;
        }
    }
}
