/*
 * Track info listener that closes dialog 3 and clears the pending task and item. It copies artist,
 * album and year from the info, or blanks them when the info is null, and takes the title and
 * description from the item. It then resets the scroll, marks track info as showing and opens
 * dialog 2.
 */
package com.pelbenia.acd;

final class Audio454288TrackInfoCallback implements TrackInfoListener {
	
	final Audio454288 owner;
	final AudioItem item;
	
	Audio454288TrackInfoCallback(Audio454288 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fields are set before showDialog so the dialog shows them.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		this.owner.trackTitle = item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		}
		else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
