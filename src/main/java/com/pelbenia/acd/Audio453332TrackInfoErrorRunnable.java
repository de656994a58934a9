package com.pelbenia.acd;

import android.widget.Toast;

final class Audio453332TrackInfoErrorRunnable implements Runnable {
    final Audio453332 activity;

    Audio453332TrackInfoErrorRunnable(Audio453332 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
