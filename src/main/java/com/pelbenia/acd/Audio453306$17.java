package com.pelbenia.acd;

final class Audio453306$17 implements LoadCallback {
    final Audio453306 audio;
    final AudioItem item;
    
    Audio453306$17(Audio453306 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.stopLoadingTrackInfo();
      audio.trackInfoTitle = item.mTitle;
      // A null trackInfo clears artist, album and year, so no earlier track's values stay on
      // screen.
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
      audio.trackInfoDescription = item.mDescription;
      // The header bitmap is built only after every field is set, and before dialog 2 is shown.
      audio.createTrackInfoHeaderBitmap();
      audio.showingTrackInfo = true;
      audio.fadeIn();
      audio.showDialog(2);
    }
  }
