package com.pelbenia.acd;

import android.widget.Toast;

final class Audio454071TrackInfoErrorRunnable implements Runnable {
    final Audio454071 activity;

    Audio454071TrackInfoErrorRunnable(Audio454071 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
