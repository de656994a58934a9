package com.pelbenia.acd;

/**
 * Shows dialog 2 with only the item's title and description. Keep these fields in step with
 * TrackInfoLoadedListener.
 */
final class TrackInfoFallbackTask implements Runnable
{
	final AudioItem item;
	final Audio454076 owner;

	TrackInfoFallbackTask(Audio454076 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		Audio454076 o = this.owner;
		
		o.removeDialog(3);
		Audio454076.stopBlinking(o);
		Audio454076.startRefreshSpinner(o);
		o.trackInfoTitle = this.item.title;
		o.trackInfoArtist = "";
		o.trackInfoAlbum = "";
		o.trackInfoYear = "";
		o.trackInfoShoutcast = "";
		o.trackInfoDescription = this.item.description;
		Audio454076.refreshAdapter(o);
		o.showingTrackInfo = true;
		o.showDialog(2);
	}
}
