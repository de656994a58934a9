/*
 * Sends the result of a fetch for one item back to the Audio454278 that started it, and on some
 * errors records the failing path.
 */
package com.pelbenia.acd;

final class Audio454278TrackHtmlListener implements FetchHtmlTask.ResultListener {
	Audio454278TrackHtmlListener(final Audio454278 audio, final AudioItem currentItem) {
		this.audio = audio;
		this.item = currentItem;
	} final Audio454278 audio; final AudioItem item;

	@Override
	public final void onResult(final ShoutcastMetadata metadata) {
		audio.onItemResolved(item, metadata);
	}

	@Override
	public final void onError(final String path, final int status) {
		// Only statuses -3 and -1 record the path; other statuses are ignored.
		if (status == -3
		|| status == -1) {
			audio.lastBadUrl = path;
		}
	}
}
