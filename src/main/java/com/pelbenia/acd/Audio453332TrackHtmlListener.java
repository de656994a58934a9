/*
 * Passes the outcome of an HTML fetch for one audio item back to the activity: metadata is shown
 * as that item's track info, and the HTML from some failures is kept on the activity.
 */
package com.pelbenia.acd;

final class Audio453332TrackHtmlListener implements FetchHtmlTask.ResultListener {
    final Audio453332 activity;
    final AudioItem item;

    Audio453332TrackHtmlListener(Audio453332 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 store the HTML; any other code has no effect.
        switch (errorCode) {
            case -1:
            case -3:
                this.activity.lastBadHtml = html;
                break;
        }
    }
}
