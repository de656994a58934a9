package com.pelbenia.acd;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio454029 this$0;

	TrackInfoErrorRunnable(Audio454029 Owner) {
		this.this$0 = Owner;
	}

	@Override
	final public void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
