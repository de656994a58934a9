/*
 * Runnable that closes the outer screen's dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class Audio453304TrackInfoErrorRunnable implements Runnable {
    final Audio453304 outer;

    Audio453304TrackInfoErrorRunnable(Audio453304 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
