package com.pelbenia.acd;

/**
 * How the audio player plays a track. STREAM (0, the PLAYER_TYPE extra the screens send) plays it
 * from its address while it loads.
 */
public enum PlayerType {
  STREAM
}
