package com.pelbenia.acd;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.pelbenia.acd.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URL. The service changes it on the main thread
 * while the saver, loader and updater fill or write it on their worker threads. Every change is
 * reported to the status listener. A downloaded copy is kept by its name in getDirectory(); on disk
 * the map is a JSON object of items by key.
 */
public class AudioCacheMap {

  /** Told after the map deleted a cached file on its own, as merge does with a duplicate copy. */
  public interface DeleteListener {
    void onDeleteResult(String key, String path, boolean deleted);
  }

  /** A shared empty map; the service replaces it before it attaches listeners. */
  public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

  /** Where downloaded copies are kept, under the external storage. */
  private static final String DIRECTORY = "Android/data/com.pelbenia.acd/cache/audio";

  DeleteListener deleteListener;
  StatusListener statusListener;
  private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Takes every entry of the other map, which holds the newer changes. Where only this map keeps a
   * downloaded copy, the entry keeps that copy; where both keep different copies, this map's copy
   * is deleted.
   */
  public void merge(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      final String key = entry.getKey();
      CacheItem mine = items.get(key), theirs = entry.getValue();
      if (mine != null && mine.downloaded) {
        if (!theirs.downloaded) {
          theirs.downloaded = true;
          theirs.fileName = mine.fileName;
        } else if (!mine.fileName.equals(theirs.fileName)) {
          final String path = new File(getDirectory(), mine.fileName).getPath();
          new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onResult(boolean success) {
              if (deleteListener != null) {
                deleteListener.onDeleteResult(key, path, success);
              }
            }
          }).execute(path);
        }
      }
      items.put(key, theirs);
      changed(key, theirs);
    }
  }

  /** Sets the key's state, adding the key if it is new. */
  public void setState(String key, CacheState state) {
    CacheItem item = item(key);
    item.state = state;
    changed(key, item);
  }

  /** Returns the key's state; NONE for an unknown key. */
  public CacheState getState(String key) {
    return getItem(key).state;
  }

  public void setPosition(String key, int position) {
    CacheItem item = item(key);
    item.position = position;
    changed(key, item);
  }

  public void setDownloaded(String key, boolean downloaded) {
    CacheItem item = item(key);
    item.downloaded = downloaded;
    changed(key, item);
  }

  public boolean isDownloaded(String key) {
    return getItem(key).downloaded;
  }

  /**
   * Returns the full path of the key's copy, or of a file name in the cache directory when the
   * argument is no key; "" for a key without a copy. Never null.
   */
  public String getPath(String key) {
    CacheItem item = items.get(key);
    String name = item != null ? item.fileName : key;
    return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
  }

  /** Keeps the name of the given path, which lies in the cache directory, as the key's copy. */
  public void setPath(String key, String path) {
    CacheItem item = item(key);
    item.fileName = new File(path).getName();
    changed(key, item);
  }

  /**
   * Returns a path in the cache directory where no file exists yet for the key's copy: a hash of
   * the key plus the URL's extension, numbered if that name is taken. The file is not created.
   */
  public String createPath(String key) {
    String name = Integer.toHexString(key.hashCode());
    String extension = MimeTypeMap.getFileExtensionFromUrl(key);
    extension = extension.length() > 0 ? "." + extension : "";
    File file = new File(getDirectory(), name + extension);
    for (int n = 1; file.exists(); n++) {
      file = new File(getDirectory(), name + "-" + n + extension);
    }
    return file.getPath();
  }

  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
  }

  public boolean contains(String key) {
    return items.containsKey(key);
  }

  /** Returns the key's item, or an empty item for an unknown key. */
  public CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  /** Writes the items to the file. */
  public void save(File file) throws IOException {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
            .put("downloaded", item.downloaded).put("fileName", item.fileName).put("position", item.position));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try {
      out.write(json.toString());
    } finally {
      out.close();
    }
  }

  /** Reads a map without listeners from the file; FileNotFoundException when there is none. */
  public static AudioCacheMap load(File file) throws IOException {
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    byte[] data = new byte[(int) file.length()];
    try {
      in.readFully(data);
    } finally {
      in.close();
    }
    AudioCacheMap map = new AudioCacheMap(null);
    try {
      JSONObject json = new JSONObject(new String(data, "UTF-8"));
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject fields = json.getJSONObject(key);
        CacheItem item = new CacheItem();
        item.state = CacheState.valueOf(fields.getString("state"));
        item.downloaded = fields.getBoolean("downloaded");
        item.fileName = fields.getString("fileName");
        item.position = fields.getInt("position");
        map.items.put(key, item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    return map;
  }

  /** Returns the key's item, adding an empty one if the key is new. */
  private CacheItem item(String key) {
    items.putIfAbsent(key, new CacheItem());
    return items.get(key);
  }

  private void changed(String key, CacheItem item) {
    if (statusListener != null) {
      statusListener.onStatusChanged(key, item.state);
    }
  }
}
