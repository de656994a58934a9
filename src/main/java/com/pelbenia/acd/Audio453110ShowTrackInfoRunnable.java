/*
 * Runnable that shows the outer screen's track-info dialog using only the item's own data. It
 * closes dialog 3, clears the running task and the pending item, fills in title and description,
 * blanks the other fields, resets the scroll and opens dialog 2.
 */
package com.pelbenia.acd;

final class Audio453110ShowTrackInfoRunnable implements Runnable {
    final Audio453110 outer;
    final AudioItem item;

    Audio453110ShowTrackInfoRunnable(Audio453110 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // The pending item is cleared before the fields are filled and the flag is
        // set.
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are blanked so no values from an earlier track
        // remain.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
