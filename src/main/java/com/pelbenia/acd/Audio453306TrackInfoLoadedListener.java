/*
 * Fills the activity's track-info fields from a fetched TrackInfo and the item's title and
 * description, then shows dialog 2.
 */
package com.pelbenia.acd;

final class Audio453306TrackInfoLoadedListener implements TrackInfoListener {
    final Audio453306 audio;
    final AudioItem item;
    
    Audio453306TrackInfoLoadedListener(Audio453306 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.trackInfoTitle = item.title;
      // A null trackInfo still leads to dialog 2, with artist, album and year set to empty
      // strings.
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
      // The scroll position is reset only after every field is set, and before dialog 2 is shown.
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      // pendingItem is cleared just before dialog 2 is shown, while trackInfoTask was cleared at
      // the start.
      audio.pendingItem = null;
      audio.showDialog(2);
    }
  }
