package com.pelbenia.acd;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

  /** Preference key of the player type, the name of a PlayerType */
  static final String PLAYER_TYPE = "player_type";

  private PodcastPreferences() {
  }

  /** The player type chosen, STREAM when none is */
  public static PlayerType getPlayerType(final Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
