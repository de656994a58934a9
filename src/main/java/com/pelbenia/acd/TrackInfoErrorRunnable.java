/*
 * Removes dialog 3 on the activity, then shows the unable-to-get-track-info message as a toast.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio454029 activity;

	TrackInfoErrorRunnable(Audio454029 Owner) {
		this.activity = Owner;
	}

	@Override
	final public void run() {
		this.activity.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
