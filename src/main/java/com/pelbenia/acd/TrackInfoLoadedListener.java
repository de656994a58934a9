/*
 * Receives the track-info result for one item and copies it into the activity's display fields,
 * taking title and description from the item rather than from the result.
 */
package com.pelbenia.acd;

/**
 * Fills activity's info fields from the loaded TrackInfo, removes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio454029 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio454029 Owner, AudioItem item) {
		this.activity = Owner;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.infoTitle = this.item.title;
		// A null result still shows dialog 2, with artist, album and year set empty instead of
		// null.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
