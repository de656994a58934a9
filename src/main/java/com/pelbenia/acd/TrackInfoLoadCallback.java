package com.pelbenia.acd;

/**
 * Replaces dialog 3 with track-info dialog 2 once the track info has loaded.
 */
final class TrackInfoLoadCallback  implements LoadCallback {
    TrackInfoLoadCallback(Audio454271 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so the previous track's values are not
        // shown.
        if (trackInfo != null) {
            activity.trackInfoArtist  = trackInfo.artist;
            activity.trackInfoAlbum   = trackInfo.album;
            activity.trackInfoYear    = trackInfo.year;
        } else {
            activity.trackInfoArtist  = "";
            activity.trackInfoAlbum   = "";
            activity.trackInfoYear    = "";
        }
        // The Shoutcast field is always cleared here.
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.playing();
        activity.showDialog(2);
    }

    final Audio454271 activity;
    final AudioItem item;
}
