/*
 * Receives track info for one item, then closes dialog 3, clears the task and pending item, fills
 * the outer screen's track-info fields and opens dialog 2.
 */
package com.pelbenia.acd;

final class Audio453304TrackInfoLoadedListener implements TrackInfoListener {
    final Audio453304 outer;
    final AudioItem item;

    Audio453304TrackInfoLoadedListener(Audio453304 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tinfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year rather than keeping earlier values; title
        // and description always come from the item.
        if (tinfo != null) {
            this.outer.trackInfoArtist = tinfo.artist;
            this.outer.trackInfoAlbum = tinfo.album;
            this.outer.trackInfoYear = tinfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
