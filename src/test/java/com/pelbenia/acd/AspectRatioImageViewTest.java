package com.pelbenia.acd;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Measures a view with these layout attributes and a 200x100 drawable in a 1000x400 ancestor. */
  private int[] measure(String match, String widthRatio, String heightRatio, int widthSpec, int heightSpec) {
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.matchSize, match).addAttribute(R.attr.parentId, "@id/recycler")
        .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
        .build());
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    ancestor.addView(view);
    view.measure(widthSpec, heightSpec);
    return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
  }

  @Test
  public void sizeFollowsTheDrawableRatioWithinTheAncestorShare() {
    int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int atMost800 = MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST);
    // matchWidth: the width given, the height from the drawable's 2:1 ratio
    assertArrayEquals(new int[] {300, 150}, measure("matchWidth", "1", "1", exactly300, unspecified));
    // matchHeight: the height given, the width from the ratio
    assertArrayEquals(new int[] {600, 300}, measure("matchHeight", "1", "1", unspecified, exactly300));
    // Both: fitted inside 0.5 x 1000 wide and 0.25 x 400 high, so the height limits it to 200x100
    assertArrayEquals(new int[] {200, 100},
        measure("matchWidth|matchHeight", "0.5", "0.25", atMost800, atMost800));
    // Ratios the other way round (0.25 x 1000, 0.5 x 400): the width limits it to 250x125
    assertArrayEquals(new int[] {250, 125},
        measure("matchWidth|matchHeight", "0.25", "0.5", atMost800, atMost800));
  }

  /** In a window where no ancestor carries the id, the ancestor share is left out. */
  @Test
  public void anIdThatNoAncestorCarriesIsLeftOut() {
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.matchSize, "matchWidth").addAttribute(R.attr.parentId, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5").build());
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    activity.setContentView(view);
    view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    assertArrayEquals(new int[] {300, 150}, new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()});
  }
}
