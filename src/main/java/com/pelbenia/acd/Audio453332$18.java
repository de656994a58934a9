package com.pelbenia.acd;

final class Audio453332$18 implements Runnable {
    final Audio453332 this$0;
    final AudioItem item;

    Audio453332$18(Audio453332 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as onTrackInfo with no track info: artist, album, year and Shoutcast are
        // emptied before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoLoader = null;
        this.this$0.infoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
