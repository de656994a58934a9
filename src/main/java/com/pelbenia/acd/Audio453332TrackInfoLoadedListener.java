package com.pelbenia.acd;

final class Audio453332TrackInfoLoadedListener implements TrackInfoListener {
    final Audio453332 activity;
    final AudioItem item;

    Audio453332TrackInfoLoadedListener(Audio453332 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infoLoader = null;
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are set to empty strings, so none carries
        // over from a previously shown track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, because this path has no Shoutcast data.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoItem = null;
        this.activity.showDialog(2);
    }
}
