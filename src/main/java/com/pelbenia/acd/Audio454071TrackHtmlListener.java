package com.pelbenia.acd;

final class Audio454071TrackHtmlListener implements FetchHtmlTask.ResultListener {
    final Audio454071 activity;
    final AudioItem item;

    Audio454071TrackHtmlListener(Audio454071 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only result codes -3 and -1 keep the url; other errors are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
