package com.pelbenia.acd;

final class Audio454071$16 implements FetchHtmlTask.ResultListener {
    final Audio454071 this$0;
    final AudioItem val$item;

    Audio454071$16(Audio454071 audio454071, AudioItem audioItem) {
        this.this$0 = audio454071;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String string, int resultCode) {
        // Only result codes -3 and -1 keep the string; other errors are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.lastBadHtml = string;
        }
    }

    @Override
    public final void onResult(ShoutcastMetadata item) {
        this.this$0.showTrackInfo(this.val$item, item);
    }
}
