package com.pelbenia.acd;

final class Audio453306ShowTrackInfoRunnable implements Runnable {

    final Audio453306 audio;
    final AudioItem item;
    
    Audio453306ShowTrackInfoRunnable(Audio453306 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingItem = null;
      audio.trackInfoTitle = item.title;
      // Only the title and description are kept. All other fields are cleared before the scroll
      // position is reset.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
  }
