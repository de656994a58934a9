/*
 * Fills the activity's track-info fields from the item's title and description only, blanking
 * artist, album, year and shoutcast text, then swaps dialog 3 for dialog 2.
 */
package com.pelbenia.acd;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio454029 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio454029 Owner, AudioItem item) {
		this.activity = Owner;
		this.item = item;
	}

	@Override
	final public void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		// Resets scroll to the top for the new text.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
