/*
 * Takes a TrackInfo result for one item and fills the activity's fields: title and description
 * from the item, artist, album and year from the result; then removes dialog 3 and shows dialog 2.
 */
package com.pelbenia.acd;

final class TrackInfoLoadCallback  implements TrackInfoListener {
    TrackInfoLoadCallback(Audio454271 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than failing, so dialog 2 still opens
        // with the item's own text.
        if (trackInfo != null) {
            activity.trackInfoArtist  = trackInfo.artist;
            activity.trackInfoAlbum   = trackInfo.album;
            activity.trackInfoYear    = trackInfo.year;
        } else {
            activity.trackInfoArtist  = "";
            activity.trackInfoAlbum   = "";
            activity.trackInfoYear    = "";
        }
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Audio454271 activity;
    final AudioItem item;
}
