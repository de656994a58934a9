package com.pelbenia.acd;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * <p>A service that sets a track as the phone's ringtone, notification sound or alarm sound in a
 * separate background thread.</p>
 *
 * <p>The track is copied into the public directory for its sound type, added to the MediaStore and
 * made the default sound of that type. The service broadcasts RINGTONE_SET on success and ERROR on
 * any failure.</p>
 */
public class SetRingtoneService extends IntentService {

  /** Prefix of the intent extras and broadcasts */
  private static final String PREFIX = "com.pelbenia.acd.SetRingtoneService.";
  /** The {@link AudioItem} to set, as a Parcelable */
  private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  /** The playlist folder that asset uris are relative to; may be null or empty */
  private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  /** The sound type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
  private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

  /** The track was set as the default sound of its type */
  private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  /** The track could not be read, stored or set */
  private static final String BROADCAST_ERROR = PREFIX + "ERROR";

  /**
   * The constructor called by the Android framework. The super is passed the service name.
   */
  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = BROADCAST_RINGTONE_SET;
    try {
      setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
          intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
    } catch (Exception e) {
      action = BROADCAST_ERROR;
    }
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * Copies the track, an asset (relative to the folder when there is one) or a remote file, into
   * the public directory for the type, replaces its MediaStore row and makes it the type's default.
   */
  private void setSound(AudioItem item, String folder, int type) throws IOException {
    String path = item.isAsset() && !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
    InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream();
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_RINGTONES;
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    dir.mkdirs();
    File file = new File(dir, Uri.parse(path).getLastPathSegment());
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[16 * 1024];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
    values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
        : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
        : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
        new String[] {file.getAbsolutePath()});
    Uri uri = getContentResolver().insert(table, values);
    if (uri == null) {
      // A null uri would clear the default sound instead of setting it
      throw new IOException("Not added to the MediaStore: " + file);
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }
}
