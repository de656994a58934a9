/*
 * Checks the launcher under Robolectric: it builds Activity000, takes the ListView that is the
 * first child of its content view, and clicks each row in turn, reading back the activity intent
 * each click started.
 */
package com.pelbenia.acd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

  /** The launcher lists every screen, and choosing one starts that screen. */
  @Test
  public void listsTheScreensAndOpensTheChosenOne() {
    Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
    for (int i = 0; i < Activity000.SCREENS.length; i++) {
      // Passing a null view gives the index as both position and id. Each click should start
      // exactly one activity, read back next in order.
      list.performItemClick(null, i, i);
      Intent started = shadowOf(launcher).getNextStartedActivity();
      assertEquals(Activity000.SCREENS[i].getName(), started.getComponent().getClassName());
    }
  }
}
