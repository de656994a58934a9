/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.pelbenia.acd;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
   
	final Audio454076 owner;

   TrackInfoFailedTask(Audio454076 audio)
   {
      this.owner = audio;
   }

   @Override
   public final void run()
   {
      Audio454076 o = this.owner;
      o.removeDialog(3);
      Toast.makeText(o, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
