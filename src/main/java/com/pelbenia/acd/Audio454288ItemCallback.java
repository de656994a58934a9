/*
 * FetchHtmlTask listener bound to one activity and one item. A resolved result goes to the owner's
 * showTrackInfo with that item, and on error it may keep the html in lastBadHtml.
 */
package com.pelbenia.acd;

final class Audio454288ItemCallback implements FetchHtmlTask.ResultListener {

	final Audio454288 owner;
	final AudioItem item;
	
	Audio454288ItemCallback(Audio454288 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onResult(ShoutcastMetadata resolved) {
        owner.showTrackInfo(item, resolved);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two error codes keep the returned html
		if (errorCode == -3 || 
			errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
