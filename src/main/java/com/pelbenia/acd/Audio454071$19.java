package com.pelbenia.acd;

import android.widget.Toast;

final class Audio454071$19 implements Runnable {
    final Audio454071 this$0;

    Audio454071$19(Audio454071 audio454071) {
        this.this$0 = audio454071;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
