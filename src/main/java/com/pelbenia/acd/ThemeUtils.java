package com.pelbenia.acd;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' toolbar and music control colours.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /** Resource id the context's theme gives the attribute, 0 when the theme does not set it */
  public static int getAttrResourceId(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The context with the theme or theme overlay themeResId applied on top of its own */
  public static Context wrapTheme(final Context context, final int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's primary text colour, the colour of active icons and texts */
  public static int getTextColor(final Context themed) {
    return getColor(themed, android.R.attr.textColorPrimary, 0);
  }

  /** The theme's secondary text colour, the colour of inactive icons, else activeColor */
  public static int getInactiveColor(final Context themed, final int activeColor) {
    return getColor(themed, android.R.attr.textColorSecondary, activeColor);
  }

  /** The colour the context's theme gives the attribute, 0 when the theme does not set it */
  public static int resolveColor(final Context context, final int attr) {
    return getColor(context, attr, 0);
  }

  private static int getColor(final Context context, final int attr, final int defaultColor) {
    final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    final int color = a.getColor(0, defaultColor);
    a.recycle();
    return color;
  }
}
