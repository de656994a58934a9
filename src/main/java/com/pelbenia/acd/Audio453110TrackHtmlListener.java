/*
 * Fetch-HTML callback for one item: metadata is handed with the item to the outer showTrackInfo,
 * while errors can only record HTML.
 */
package com.pelbenia.acd;

final class Audio453110TrackHtmlListener implements FetchHtmlTask.ResultListener {
    final Audio453110 outer;
    final AudioItem item;

    Audio453110TrackHtmlListener(Audio453110 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other error changes nothing.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
