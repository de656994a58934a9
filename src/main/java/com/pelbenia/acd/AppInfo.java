package com.pelbenia.acd;

import android.content.Context;

/**
 * The app's name, for the default share text.
 */
public final class AppInfo {

  private AppInfo() {
  }

  /** Resource id of the app's name: the label the manifest gives the application */
  public static int getAppNameId(final Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The app's name from the id getAppNameId returned */
  public static String getAppName(final Context context, final int nameId) {
    return context.getString(nameId);
  }
}
