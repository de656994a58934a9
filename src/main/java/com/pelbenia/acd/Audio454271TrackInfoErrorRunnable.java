/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class Audio454271TrackInfoErrorRunnable implements Runnable {
    Audio454271TrackInfoErrorRunnable(Audio454271 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio454271 activity;
}
