package com.pelbenia.acd;

/**
 * Passes live status-page results for one AudioItem back to the activity.
 */
final class ItemResultListener implements FetchHtmlTask.ResultListener {
    ItemResultListener(Audio454271 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata metadata) {
        activity.showTrackInfoAndRefresh(this.item, metadata);
    }

    @Override
    public final void onError(final String url, int code) {
        // only codes -3 and -1 keep the text
        if (code != -3 && code != -1) {
            return;
        }
        // Any other code leaves the earlier text unchanged.
        activity.lastBadHtml = url;
    }

    final Audio454271 activity;
    final AudioItem item;
}
