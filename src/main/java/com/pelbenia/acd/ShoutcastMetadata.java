package com.pelbenia.acd;

import java.util.Locale;

/**
 * What the status page (7.html) of a SHOUTcast server says about its stream.
 */
final class ShoutcastMetadata {
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

  /** Non-zero while a source feeds the stream */
  int status;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  /** In kbit/s */
  int bitrate;
  private final String songTitle;

  private ShoutcastMetadata(String songTitle) {
    this.songTitle = songTitle;
  }

  /** The one instance that stands for "no metadata"; the screens compare it by identity. */
  static ShoutcastMetadata empty() {
    return EMPTY;
  }

  /** The song the stream plays now, "" when the server names none. */
  String getSongTitle() {
    return songTitle;
  }

  /**
   * Parses a status page, whose body is one line:
   * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
   * The song title may hold commas. Returns null when the page is not a status page.
   */
  static ShoutcastMetadata parse(String page) {
    String lower = page.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>");
    if (start < 0 || end < start) {
      return null;
    }
    String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6]);
    try {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.status = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    return metadata;
  }
}
