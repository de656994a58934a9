package com.pelbenia.acd;

/**
 * Passes fetched metadata for item to activity. On error, only response codes -3 and -1 keep the
 * page in lastBadHtml.
 */
final class TrackInfoResultCallback implements FetchHtmlTask.ResultListener {

	final Audio454029 activity;
	final AudioItem item;

	TrackInfoResultCallback(Audio454029 Owner, AudioItem item) {
		this.activity = Owner;
		this.item = item;
	}

	@Override
	final public void onResult(ShoutcastMetadata shoutcastMetadata) {
		this.activity.showTrackInfo(this.item, shoutcastMetadata);
	}

	@Override
	final public void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
