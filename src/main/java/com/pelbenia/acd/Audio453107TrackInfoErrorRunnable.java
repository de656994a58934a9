/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * Audio453107 as context.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class Audio453107TrackInfoErrorRunnable implements Runnable {
    final Audio453107 audio;

    Audio453107TrackInfoErrorRunnable(Audio453107 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
