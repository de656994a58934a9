/*
 * Receives loaded track details for one item, closes dialog 3, fills Audio453107's track-info
 * fields and then shows dialog 2.
 */
package com.pelbenia.acd;

final class Audio453107TrackInfoLoadedListener implements TrackInfoListener {
    final Audio453107 audio;
    final AudioItem item;

    Audio453107TrackInfoLoadedListener(Audio453107 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // pendingTrack is cleared only after the fields are set, just before the dialog is shown.
        audio.pendingTrack = null;
        audio.showDialog(2); // show Track Info dialog
    }
}
