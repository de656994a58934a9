package com.pelbenia.acd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's layout through the setContentView()
 * hook and, when the screen enables it, makes the layout's Toolbar the action bar, with Up to the
 * parent screen named by getParentClassNamesArray(). The analytics and ad hooks do nothing here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen has a parent it can go Up to: one of the class names the screen gives
   * in getParentClassNamesArray() is an activity of this app. Every navigation style goes Up the
   * same way.
   */
  public static class ParentChecker {

    public boolean isReachable(final Activity activity, final String style) {
      return ((AndromoActivity) activity).getParentIntent() != null;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screens look up their views right after super.onCreate, so the layout is set first
    setContentView();
    if (isToolbarEnabled()) {
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  /** Sets the screen's layout, which holds the Toolbar @id/toolbar when isToolbarEnabled() */
  protected abstract void setContentView();

  /** Fully qualified class names of the screens Up may return to; the first one found is used */
  public abstract String[] getParentClassNamesArray();

  /** Whether the Up button is shown and goes to the parent screen */
  protected abstract boolean isParentReachable();

  /** Whether the layout's Toolbar is used as the action bar */
  protected abstract boolean isToolbarEnabled();

  /** Whether the screen shows one item's details rather than a list of them */
  protected abstract boolean isDetailActivity();

  /** Whether the screen colours the window itself rather than leaving it to the theme */
  protected abstract boolean getHandleCustomWindowColor();

  /** Screen title reported to analytics (no analytics service here) */
  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  /** Screen type reported to analytics (no analytics service here) */
  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  /** Called when an ad may be loaded later than onCreate; the screens load theirs themselves */
  public void onDelayedAdLoad() {
  }

  /**
   * Called with the toolbar's background and text colours once they are known, -1 for none. The
   * theme colours the toolbar here, so the screens apply the theme colours themselves.
   */
  protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
  }

  /** Shows the string as the screen's title, in the toolbar when it is the action bar */
  protected void setToolbarTitle(final int resId) {
    setTitle(resId);
  }

  /**
   * Completes the options menu the screen has inflated with inflater. The flag asks for the
   * base's own items, of which there are none.
   */
  public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
      final boolean addOwnItems) {
    return super.onCreateOptionsMenu(menu);
  }

  /** Up returns to the parent screen, closing the screens above it. */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Intent for the first parent class name that is an activity of this app, or null */
  Intent getParentIntent() {
    for (final String className : getParentClassNamesArray()) {
      final Intent intent = new Intent().setClassName(this, className);
      if (intent.resolveActivity(getPackageManager()) != null) {
        return intent;
      }
    }
    return null;
  }
}
