package com.pelbenia.acd;

import android.widget.Toast;

final class Audio453332$19 implements Runnable {
    final Audio453332 this$0;

    Audio453332$19(Audio453332 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
