package com.pelbenia.acd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped, e.g. to blink the current time
 * while playback is paused. Both start and stop may be called in any state.
 */
public class BlinkTimer {
  private static final long INTERVAL = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable repeat = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking, or starts over when already running. */
  public void start() {
    handler.removeCallbacks(repeat);
    handler.postDelayed(repeat, INTERVAL);
  }

  public void stop() {
    handler.removeCallbacks(repeat);
  }
}
