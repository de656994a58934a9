package com.pelbenia.acd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request into the given path, one request at a time. Each request gets
 * DOWNLOADING and PROGRESS broadcasts, then exactly one of DOWNLOADED, CANCELLED or ERROR; every
 * broadcast carries the request's extras. A partial file is deleted. Cancel requests act on the
 * main thread in onStartCommand, on the running and the queued requests for their URL.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
  // Intent Actions Accepted by this class (a download request has no action):
  private static final String ACTION_CANCEL = "com.example.acd.FileDownloader.action.CANCEL";
  // Intent Action names broadcast by this class:
  private static final String BROADCAST_DOWNLOADING = "com.example.acd.FileDownloader.broadcast.DOWNLOADING";
  private static final String BROADCAST_PROGRESS = "com.example.acd.FileDownloader.broadcast.PROGRESS";
  private static final String BROADCAST_DOWNLOADED = "com.example.acd.FileDownloader.broadcast.DOWNLOADED";
  private static final String BROADCAST_CANCELLED = "com.example.acd.FileDownloader.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.example.acd.FileDownloader.broadcast.ERROR";
  // Intent extra names that are accepted or broadcast by this class.
  private static final String EXTRA_FROM_URI = "com.example.acd.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.example.acd.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = "com.example.acd.extra.ACCEPT_HEADER";
  private static final String EXTRA_OVERWRITE = "com.example.acd.extra.OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.acd.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_TIMESTAMP = "com.example.acd.extra.TIMESTAMP";
  private static final String EXTRA_PROGRESS_BYTES = "com.example.acd.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.example.acd.extra.TOTAL_BYTES";
  private static final String EXTRA_ERROR_MESSAGE = "com.example.acd.extra.ERROR_MESSAGE";
  /** Least time between two PROGRESS broadcasts; the last one is always sent. */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  /** The latest cancel time of each URL; a request with an earlier or equal TIMESTAMP is cancelled. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Records a cancel at once, before it is queued behind the download it cancels; onHandleIntent
   * then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    try {
      send(event(fetch(intent) ? BROADCAST_DOWNLOADED : BROADCAST_CANCELLED, intent));
    } catch (IOException e) {
      send(event(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
    }
  }

  /**
   * Fetches the request's URL into its path. Returns false when cancelled; throws with a message on
   * an existing file not to be overwritten, an HTTP error, an unacceptable MIME type or a failed
   * transfer.
   */
  private boolean fetch(Intent request) throws IOException {
    File file = new File(request.getStringExtra(EXTRA_TO_PATH));
    if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
      throw new IOException("File exists: " + file);
    }
    if (isCancelled(request)) {
      return false;
    }
    send(event(BROADCAST_DOWNLOADING, request));
    HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
    try {
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable type " + type);
      }
      // 0 when the server gives no length
      long total = Math.max(connection.getContentLength(), 0);
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      boolean done = false;
      try {
        byte[] buffer = new byte[16 * 1024];
        long bytes = 0, reported = 0;
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
          if (isCancelled(request)) {
            return false;
          }
          out.write(buffer, 0, n);
          bytes += n;
          long now = System.currentTimeMillis();
          if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
            reported = now;
            send(event(BROADCAST_PROGRESS, request).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
          }
        }
        send(event(BROADCAST_PROGRESS, request).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
        done = true;
      } finally {
        in.close();
        out.close();
        if (!done) {
          file.delete();
        }
      }
      return true;
    } finally {
      connection.disconnect();
    }
  }

  private boolean isCancelled(Intent request) {
    Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
    return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
  }

  /** Returns a broadcast of the action that carries all the request's extras. */
  private static Intent event(String action, Intent request) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    return intent;
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
