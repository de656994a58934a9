package com.pelbenia.acd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the status page of a live stream's SHOUTcast server: the page 7.html on the scheme, host
 * and port of the stream url given to execute(). The listener gets the parsed page, or on failure
 * onError first and then onResult(null).
 */
final class FetchHtmlTask extends TrackInfoTask<String, ShoutcastMetadata> {

  private static final int ERROR_NO_REPLY = -1;
  private static final int ERROR_TIMEOUT = -2;
  private static final int ERROR_NOT_STATUS_PAGE = -3;

  private static final int TIMEOUT_MS = 10000;

  /** Receives the result of a FetchHtmlTask on the main thread. */
  interface ResultListener {

    /** Called last, with the stream's metadata, or with null when the page could not be read. */
    void onResult(ShoutcastMetadata metadata);

    /**
     * Called before onResult(null) with the stream url exactly as execute() got it and a status:
     * -1 when the server gave no usable HTTP reply, -2 when it did not answer in time (worth
     * trying again), -3 when its reply is not a status page.
     */
    default void onError(String url, int status) {
    }
  }

  private final ResultListener listener;
  private String url;
  private int status;

  FetchHtmlTask(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastMetadata doInBackground(String... urls) {
    url = urls[0];
    try {
      URL stream = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
          stream.getHost(), stream.getPort(), "/7.html").openConnection();
      try {
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // A SHOUTcast 1 server sends the stream itself instead of the page to a client that is
        // not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        int code = connection.getResponseCode();
        if (code == -1) {
          status = ERROR_NO_REPLY;
          return null;
        }
        ShoutcastMetadata metadata = code == HttpURLConnection.HTTP_OK
            ? ShoutcastMetadata.parse(read(connection.getInputStream())) : null;
        if (metadata == null) {
          status = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
      } finally {
        connection.disconnect();
      }
    } catch (SocketTimeoutException e) {
      status = ERROR_TIMEOUT;
    } catch (IOException e) {
      status = ERROR_NO_REPLY;
    }
    return null;
  }

  /** Reads a page of at most 64 KB; a status page is one short line. */
  private String read(InputStream in) throws IOException {
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; page.size() < 65536 && !isCancelled() && (n = in.read(buffer)) != -1; ) {
      page.write(buffer, 0, n);
    }
    return page.toString("UTF-8");
  }

  @Override
  protected void onPostExecute(ShoutcastMetadata metadata) {
    if (metadata == null) {
      listener.onError(url, status);
    }
    listener.onResult(metadata);
  }
}
