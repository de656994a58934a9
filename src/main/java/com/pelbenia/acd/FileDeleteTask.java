package com.pelbenia.acd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback on the main thread whether
 * every one of them was deleted.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultCallback {
    void onResult(boolean success);
  }

  private final DeleteResultCallback callback;

  public FileDeleteTask(DeleteResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }
}
