package com.pelbenia.acd;

final class Audio453332$17 implements TrackInfoListener {
    final Audio453332 this$0;
    final AudioItem item;

    Audio453332$17(Audio453332 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoLoader = null;
        this.this$0.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are set to empty strings, so none carries
        // over from a previously shown track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, because this path has no Shoutcast data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.infoItem = null;
        this.this$0.showDialog(2);
    }
}
