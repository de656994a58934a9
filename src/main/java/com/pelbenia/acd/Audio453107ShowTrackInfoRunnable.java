package com.pelbenia.acd;

final class Audio453107ShowTrackInfoRunnable implements Runnable {
    final Audio453107 audio;
    final AudioItem item;

    Audio453107ShowTrackInfoRunnable(Audio453107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // This path has no track data, so only the title and description are shown. Unlike the
        // listener path, pendingTrack is cleared before the fields are filled.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2); // show Track Info dialog
    }
}
