/*
 * Passes fetched Shoutcast metadata for one item to the owner's showTrackInfo; on error status -1
 * or -3 it records the URL in lastBadHtml and ignores every other status.
 */
package com.pelbenia.acd;

final class TrackHtmlListener implements FetchHtmlTask.ResultListener
{
	final AudioItem item;
	final Audio454076 owner;

	TrackHtmlListener(Audio454076 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int status)
	{
		switch (status)
		{
			default:
				break;
				
			case -1:
			case -3:
				this.owner.lastBadHtml = url;
				break;
		}
	}
}
