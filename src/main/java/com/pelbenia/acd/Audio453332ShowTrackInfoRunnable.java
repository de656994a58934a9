package com.pelbenia.acd;

final class Audio453332ShowTrackInfoRunnable implements Runnable {
    final Audio453332 activity;
    final AudioItem item;

    Audio453332ShowTrackInfoRunnable(Audio453332 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as onTrackInfo with no track info: artist, album, year and Shoutcast are
        // emptied before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infoLoader = null;
        this.activity.infoItem = null;
        this.activity.trackInfoTitle = this.item.title;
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
