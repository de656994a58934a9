package com.pelbenia.acd;

/**
 * Shows the same dialog as TrackInfoLoadedListener with only the title and description. Artist,
 * album, year and Shoutcast are always blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio454029 this$0;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio454029 Owner, AudioItem item) {
		this.this$0 = Owner;
		this.item = item;
	}

	@Override
	final public void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
