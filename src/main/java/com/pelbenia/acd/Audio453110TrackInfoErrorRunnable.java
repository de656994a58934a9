/*
 * Runnable that closes the outer screen's dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class Audio453110TrackInfoErrorRunnable implements Runnable {
    final Audio453110 outer;

    Audio453110TrackInfoErrorRunnable(Audio453110 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
