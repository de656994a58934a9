package com.pelbenia.acd;

final class Audio454071$18 implements Runnable {
    final Audio454071 this$0;
    final AudioItem val$item;

    Audio454071$18(Audio454071 audio454071, AudioItem audioItem) {
        this.this$0 = audio454071;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Every other field is cleared so nothing from an earlier track remains.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
