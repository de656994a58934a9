package com.pelbenia.acd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the playlist screens by their titles and opens the one chosen. It is
 * the parent that every playlist screen names in R.array.activity_000_classes, so Up returns here.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

  /** The playlist screens, in the order they are listed */
  static final Class<?>[] SCREENS = {
    Audio453107.class,
    Audio453110.class,
    Audio453304.class,
    Audio453306.class,
    Audio453332.class,
    Audio454029.class,
    Audio454071.class,
    Audio454076.class,
    Audio454271.class,
    Audio454278.class,
    Audio454288.class,
  };
  /** The title string of each screen in SCREENS */
  private static final int[] TITLES = {
    R.string.Audio453107_activity_title,
    R.string.Audio453110_activity_title,
    R.string.Audio453304_activity_title,
    R.string.Audio453306_activity_title,
    R.string.Audio453332_activity_title,
    R.string.Audio454029_activity_title,
    R.string.Audio454071_activity_title,
    R.string.Audio454076_activity_title,
    R.string.Audio454271_activity_title,
    R.string.Audio454278_activity_title,
    R.string.Audio454288_activity_title,
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < titles.length; i++)
      titles[i] = getString(TITLES[i]);
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
    setContentView(list);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    startActivity(new Intent(this, SCREENS[position]));
  }
}
