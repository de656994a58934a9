package com.pelbenia.acd;

/**
 * Shows dialog 2 with only the item's title and description. Keep these fields in step with
 * Audio454076TrackInfoLoadedListener.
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
		o.infoTask = null;
		o.pendingInfoItem = null;
		o.trackInfoTitle = this.item.title;
		o.trackInfoArtist = "";
		o.trackInfoAlbum = "";
		o.trackInfoYear = "";
		o.trackInfoShoutcast = "";
		o.trackInfoDescription = this.item.description;
		o.trackInfoScrollY = 0;
		o.showingTrackInfo = true;
		o.showDialog(2);
	}
}
