package com.pelbenia.acd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens' playback helpers: the time format and the blinking while paused. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {

  @Test
  public void formatsTimesLikeThePlaceholder() {
    assertEquals("0:00", TimeFormatter.format(999));
    assertEquals("1:05", TimeFormatter.format(65000));
    assertEquals("59:59", TimeFormatter.format(3599000));
    assertEquals("1:02:05", TimeFormatter.format(3725000));
  }

  @Test
  public void blinksOnTheMainThreadUntilStopped() {
    AtomicInteger ticks = new AtomicInteger();
    BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
    timer.stop();
    timer.start();
    timer.start(); // a second Paused
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(4, ticks.get());
    timer.stop();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(4, ticks.get());
  }
}
