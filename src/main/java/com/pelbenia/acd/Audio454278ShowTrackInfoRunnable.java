/*
 * Replaces dialog 3 with dialog 2, dropping the pending track-info task and item and setting the
 * activity's track fields from the captured item alone, with the scroll offset reset to zero.
 */
package com.pelbenia.acd;

/**
 * Shows dialog 2 with only the item's title and description, and clears the other fields.
 */
final class Audio454278ShowTrackInfoRunnable implements Runnable {
	Audio454278ShowTrackInfoRunnable(final Audio454278 audio, final AudioItem currentItem) {
		this.audio = audio;
		this.item = currentItem;
	} final Audio454278 audio; final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.trackInfoTask = null;

		audio.trackInfoItem = null;

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
