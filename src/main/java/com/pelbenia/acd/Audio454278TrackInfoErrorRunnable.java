/*
 * Closes dialog 3 and shows the track-info failure toast; unlike the success paths, it leaves the
 * activity's track fields and pending task unchanged.
 */
package com.pelbenia.acd;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long failure toast.
 */
final class Audio454278TrackInfoErrorRunnable implements Runnable {
	Audio454278TrackInfoErrorRunnable(final Audio454278 audio) {
		this.audio = audio;
	} final Audio454278 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
