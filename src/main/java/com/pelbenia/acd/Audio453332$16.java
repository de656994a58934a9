package com.pelbenia.acd;

final class Audio453332$16 implements FetchHtmlTask.ResultListener {
    final Audio453332 this$0;
    final AudioItem item;

    Audio453332$16(Audio453332 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.this$0.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                this.this$0.lastBadHtml = html;
                break;
        }
    }
}
