/*
 * Drives SetRingtoneService the way a screen would and checks what it leaves behind: a copied
 * file, a media row, a default sound setting and a local broadcast. The setup puts a tone into the
 * app's assets, installs an in-memory media provider under the "media" authority and records each
 * broadcast action. setSound runs the service synchronously and then idles the main looper so the
 * queued broadcasts reach the receiver before any assertion runs.
 */
package com.pelbenia.acd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Setting a track as a sound, driven through SetRingtoneService with the intent a screen sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Shared prefix of the intent extras and broadcast actions; the receiver strips it, so events
   * holds bare names such as RINGTONE_SET.
   */
  private static final String P = "com.pelbenia.acd.SetRingtoneService.";
  /**
   * Bytes of the asset tone; the copied sound files must match them exactly.
   */
  private static final byte[] TONE = "OggS a short tone".getBytes();

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private Application app;
  private MediaStoreProvider media;
  private final List<String> events = new ArrayList<>();

  /** The MediaStore of a target 28 app: it keeps the rows it is given, _data included. */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Inserted rows in insertion order; a row's id is its index plus one.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      rows.add(new ContentValues(values));
      // The id is the new list size, so the first insert returns id 1 and maps back to
      // rows.get(0).
      return ContentUris.withAppendedId(uri, rows.size());
    }
    @Override public String getType(Uri uri) {
      // Looks up the row by id and answers with its stored mime type.
      return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
      // Fails the test if the service deletes by anything other than the file path.
      assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
      int n = 0;
      for (ContentValues row : rows) {
        if (row.size() > 0 && args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
          // Clearing rather than removing keeps later ids valid: after inserts 1 and 2, deleting
          // the first still leaves row 2 at index 1; empty rows are skipped on later deletes.
          row.clear();
          n++;
        }
      }
      return n;
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() throws Exception {
    // Public external directories are usable only while storage reports mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // The app's assets come from the built resource apk; add a tone as a playlist folder would hold it.
    File apk = temp.newFile("tones.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/tones/tone.ogg"));
      zip.write(TONE);
    }
    // Makes assets/tones/tone.ogg visible through app.getAssets() as tones/tone.ogg.
    app.getAssets().addAssetPath(apk.getPath());
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    // Lets broadcasts that carry the default category still match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent.getAction().substring(P.length()));
      }
    }, filter);
  }

  /** Runs the service on the intent a screen's context menu sends. */
  private void setSound(String uri, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", new AudioItem("Bell", uri, "", AudioItem.TrackType.FILE));
    intent.putExtra(P + "AUDIO_FOLDER", "tones");
    intent.putExtra(P + "RINGTONE_TYPE", type);
    // Calls onHandleIntent directly on a created service, so the work finishes before this line
    // returns.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // Local broadcasts are queued on the main looper; without idling, events would still be empty.
    shadowOf(getMainLooper()).idle();
  }

  /** An asset track becomes the ringtone, then the alarm sound, each in its own directory. */
  @Test
  public void setsAnAssetAsRingtoneAndAsAlarm() throws Exception {
    setSound("tone.ogg", RingtoneManager.TYPE_RINGTONE);
    setSound("tone.ogg", RingtoneManager.TYPE_ALARM);
    // One success broadcast per call, and no error.
    assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), events);
    String[][] expected = {
        {Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
        {Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
    for (int i = 0; i < 2; i++) {
      File file = new File(Environment.getExternalStoragePublicDirectory(expected[i][0]), "tone.ogg");
      assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      // The default setting holds a provider uri; its id leads back to the inserted row.
      ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
      assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
      assertEquals("Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
      assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
      // Checks the type flag: IS_RINGTONE for the first pass, IS_ALARM for the second.
      assertTrue(row.getAsBoolean(expected[i][1]));
    }
  }

  /** A track that can't be read gives ERROR and sets nothing. */
  @Test
  public void anUnreadableTrackGivesErrorAndSetsNothing() {
    setSound("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(List.of("ERROR"), events);
    // No row inserted, so no default uri and no file in the notifications directory.
    assertTrue(media.rows.isEmpty());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(false, new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_NOTIFICATIONS), "missing.ogg").exists());
  }
}
