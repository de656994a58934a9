/*
 * Fills the activity's track-info fields from the item's own title and description, with artist,
 * album, year and Shoutcast text left empty, then removes dialog 3 and shows dialog 2.
 */
package com.pelbenia.acd;

final class Audio454271ShowTrackInfoRunnable implements Runnable {
    Audio454271ShowTrackInfoRunnable(Audio454271 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clears the activity's task and pending item before showing, so neither is left set once
        // this item's info is up.
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle       = item.title;
        activity.trackInfoArtist      = "";
        activity.trackInfoAlbum       = "";
        activity.trackInfoYear        = "";
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final   Audio454271 activity;
    final AudioItem    item;
}
