package com.pelbenia.acd;

/**
 * Fills this$0's info fields from the loaded TrackInfo, removes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio454029 this$0;
	final AudioItem item;

	TrackInfoLoadedListener(Audio454029 Owner, AudioItem item) {
		this.this$0 = Owner;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(TrackInfo userArt) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.infoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year rather than keeping earlier values.
		if (userArt != null) {
			this.this$0.infoArtist = userArt.artist;
			this.this$0.infoAlbum = userArt.album;
			this.this$0.infoYear = userArt.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
