/*
 * When track info arrives for one item, closes the owner's dialog 3 and fills the owner's
 * track-info fields. These come from the item's title and description and from trackInfo's artist,
 * album and year, which are blank when trackInfo is null. It then clears the pending task and item
 * and shows dialog 2.
 */
package com.pelbenia.acd;

final class Audio454076TrackInfoLoadedListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio454076 owner;

	Audio454076TrackInfoLoadedListener(Audio454076 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingInfoItem = null;
		this.owner.showDialog(2);
	}
}
