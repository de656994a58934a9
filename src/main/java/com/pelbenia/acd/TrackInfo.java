package com.pelbenia.acd;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track's file. A tag the file does not have is null.
 */
final class TrackInfo {
  String title;
  String artist;
  String album;
  String year;

  /**
   * Reads the tags from a retriever whose data source is set. The year comes from the date tag when
   * the file has no year tag, e.g. "2008" from "20080101T000000.000Z". Returns null when the file
   * has none of the four tags.
   */
  static TrackInfo read(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    if (info.year == null && date != null && date.length() >= 4) {
      info.year = date.substring(0, 4);
    }
    if (info.title == null && info.artist == null && info.album == null && info.year == null) {
      return null;
    }
    return info;
  }
}
