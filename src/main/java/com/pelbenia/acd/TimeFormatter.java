package com.pelbenia.acd;

import java.util.Locale;

/** Formats a track time for the screens, like their "0:00" placeholder. */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  /** @return the time in ms as "m:ss", or "h:mm:ss" from one hour up; e.g. 65000 gives "1:05" */
  public static String format(int millis) {
    int seconds = millis / 1000;
    int hours = seconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
