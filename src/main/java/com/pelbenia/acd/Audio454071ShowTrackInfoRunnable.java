package com.pelbenia.acd;

final class Audio454071ShowTrackInfoRunnable implements Runnable {
    final Audio454071 activity;
    final AudioItem item;

    Audio454071ShowTrackInfoRunnable(Audio454071 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Every other field is cleared so nothing from an earlier track remains.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
