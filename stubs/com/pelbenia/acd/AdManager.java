// Stand-in for an ad service: the app shows no ads, so every call does nothing.
package com.pelbenia.acd;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Fronts the ad service that fills a screen's content ad layout.
 */
public final class AdManager {

  private AdManager() {
  }

  /** Loads an ad into the screen's contentAdLayout (nothing here) */
  public static void loadBanner(final Activity activity, final LinearLayout contentAdLayout) {
  }

  /** Refreshes the ads after the screen returns (nothing here) */
  public static void refresh() {
  }
}
