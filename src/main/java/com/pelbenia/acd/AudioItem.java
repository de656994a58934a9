package com.pelbenia.acd;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. The uri is either an asset path, relative to the playlist's
 * folder, or a URL such as "http://audio.example.org/a.mp3".
 */
public class AudioItem implements Parcelable {

  /** The kind of a track, written in lower case in the _track_types arrays. */
  public enum TrackType {
    /** "file": an audio file, as an asset or at a URL */
    FILE,
    /** "stream": a live stream at a URL; it has no end and can't be kept or set as a sound */
    STREAM,
    /** "playlist": an M3U list, as an asset or at a URL, that expansion turns into its tracks */
    PLAYLIST;

    /** @return the type that the token names, e.g. FILE for "file" */
    public static TrackType parse(String token) {
      return valueOf(token.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
      return this == STREAM;
    }

    public boolean isExpandable() {
      return this == PLAYLIST;
    }
  }

  public String title;
  public String description;
  public String uri;
  public String artist = "";
  public String album = "";
  public String year = "";
  public TrackType type;

  AudioItem(String title, String uri, String description, TrackType type) {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.type = type;
  }

  /** @return a placeholder whose empty uri matches no real track */
  public static AudioItem empty() {
    return new AudioItem("", "", "", TrackType.FILE);
  }

  /** @return whether both are null or name the same track */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSameTrack(b));
  }

  /** @return whether the other item has the same uri, title and type, as a reloaded copy does */
  public boolean isSameTrack(AudioItem other) {
    return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
        && type == other.type;
  }

  /** @return whether the uri is a URL rather than an asset path */
  public boolean isUrl() {
    return uri != null && uri.contains("://");
  }

  /** @return whether the track is an asset, opened through the AssetManager */
  public boolean isAsset() {
    return !isUrl();
  }

  /** @return whether the track is a remote file that can be downloaded and kept for offline play */
  public boolean isCacheable() {
    return isUrl() && type == TrackType.FILE;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
