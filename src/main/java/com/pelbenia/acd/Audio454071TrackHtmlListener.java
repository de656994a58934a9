package com.pelbenia.acd;

final class Audio454071TrackHtmlListener implements FetchHtmlTask.ResultListener {
    final Audio454071 activity;
    final AudioItem item;

    Audio454071TrackHtmlListener(Audio454071 audio454071, AudioItem audioItem) {
        this.activity = audio454071;
        this.item = audioItem;
    }

    @Override
    public final void onError(String string, int resultCode) {
        // Only result codes -3 and -1 keep the string; other errors are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastBadHtml = string;
        }
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
