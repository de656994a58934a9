/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * obtained.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class Audio453306TrackInfoErrorRunnable implements Runnable {
    final Audio453306 audio;
    
    Audio453306TrackInfoErrorRunnable(Audio453306 audio) {
      super();
      this.audio = audio;
    }

    @Override
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, 
          Toast.LENGTH_LONG).show();
    }
  }
