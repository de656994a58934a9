package com.pelbenia.acd;

/**
 * Passes fetched metadata for item to this$0. On error, only response codes -3 and -1 keep the
 * page in lastBadHtml.
 */
final class TrackInfoResultCallback implements FetchHtmlTask.ResultListener {

	final Audio454029 this$0;
	final AudioItem item;

	TrackInfoResultCallback(Audio454029 Owner, AudioItem item) {
		this.this$0 = Owner;
		this.item = item;
	}

	@Override
	final public void onResult(ShoutcastMetadata shoutcastMetadata) {
		this.this$0.showTrackInfo(this.item, shoutcastMetadata);
	}

	@Override
	final public void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
