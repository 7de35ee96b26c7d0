/*
 * Callback for an HtmlFetchTask on one AudioItem: a result is passed with the item to the outer
 * showTrackInfo, error codes -1 and -3 keep the text in lastBadHtml, and other codes are ignored.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492758DetailsListener
  implements HtmlFetchTask.ResultListener
{
  final Audio492758 outer;
  final AudioItem item;

  Audio492758DetailsListener(Audio492758 audio492758, AudioItem audioItem)
  {
    this.outer=audio492758;
    item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    outer.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String text, int errorCode)
  {
    switch (errorCode)
    {
    case -3:
    case -1:
      outer.lastBadHtml = text;
      break;
    }
  }
}
