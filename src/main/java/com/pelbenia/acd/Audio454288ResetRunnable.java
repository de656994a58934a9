/*
 * Runnable that closes dialog 3 and clears the owner's pending track-info task and item. It takes
 * the title and description from the item, empties the other track fields, resets the scroll to 0
 * and shows dialog 2.
 */
package com.pelbenia.acd;

final class Audio454288ResetRunnable implements Runnable {

	final Audio454288 owner;
	final AudioItem item;
	
	Audio454288ResetRunnable(Audio454288 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
