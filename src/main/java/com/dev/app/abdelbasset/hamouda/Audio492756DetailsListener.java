/*
 * Relays the result of a fetch for one audio item to the owning Audio492756: parsed info goes to
 * showTrackInfo for that item.
 */
package com.dev.app.abdelbasset.hamouda;

final class Audio492756DetailsListener
	implements HtmlFetchTask.ResultListener
{

	final Audio492756 outer;
	final AudioItem item;

	Audio492756DetailsListener(Audio492756 asc, AudioItem audioitem)
	{
		this.outer = asc;
		this.item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int connectResult)
	{
		// Only results -1 and -3 keep the raw HTML in lastBadHtml; other errors are dropped.
		if (connectResult == -3 || connectResult == -1)
		{
			this.outer.lastBadHtml = html;
		}
	}
}
