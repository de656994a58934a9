/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class Audio454288ErrorRunnable implements Runnable {
	
	final Audio454288 owner;
	
	Audio454288ErrorRunnable(Audio454288 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
