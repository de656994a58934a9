package com.pelbenia.acd;

final class Audio453304$18 implements Runnable {
    final Audio453304 outer;
    final AudioItem val$item;

    Audio453304$18(Audio453304 outer, AudioItem audioItem) {
        this.outer = outer;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // The pending item is cleared before the fields are filled and the flag is set.
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.val$item.title;
        // Artist, album and year are always empty here; only title and description come from the
        // item.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
