/*
 * Copies looked-up details for one item into the Audio454278 track fields, then replaces dialog 3
 * with dialog 2.
 */
package com.pelbenia.acd;

final class Audio454278TrackInfoLoadedListener implements TrackInfoListener {
	Audio454278TrackInfoLoadedListener(final Audio454278 audio, final AudioItem currentItem) {
		this.audio = audio;
		this.item = currentItem;
	} final Audio454278 audio; final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.trackInfoTask = null;

		audio.trackTitle = item.title;

		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			// A null result blanks artist, album and year so values from an earlier track are not
			// shown.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// The scroll position starts at the top for each newly shown track.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
