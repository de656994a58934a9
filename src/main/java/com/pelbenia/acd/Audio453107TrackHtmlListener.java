/*
 * Passes the outcome of an HTML fetch for one item back to Audio453107: metadata is shown as track
 * info, and some errors keep the raw HTML.
 */
package com.pelbenia.acd;

final class Audio453107TrackHtmlListener implements FetchHtmlTask.ResultListener {
    final Audio453107 audio;
    final AudioItem item;

    Audio453107TrackHtmlListener(Audio453107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onResult(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    final public void onError(String html, int message) {
        // Only codes -1 and -3 keep the HTML; other codes are dropped.
        switch (message) {
            case -1:
            case -3:
                audio.lastHtml = html;
                break;
            default:
        }
    }
}
