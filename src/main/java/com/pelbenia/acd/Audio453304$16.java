package com.pelbenia.acd;

final class Audio453304$16 implements FetchHtmlTask.ResultListener {
    final Audio453304 outer;
    final AudioItem val$item;

    Audio453304$16(Audio453304 outer, AudioItem item) {
        this.outer = outer;
        this.val$item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.outer.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html in lastBadHtml; any other error is
        // dropped.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
