/*
 * Tests the tasks behind the track info dialog: FetchHtmlTask reads a stream server's status page,
 * while AssetInfoTask and FetchTrackInfoTask read tags through Robolectric's metadata retriever
 * shadow. Each listener appends what it receives to one ordered list. The run helper waits for the
 * background work, checks that nothing was reported yet, and then idles the main looper so the
 * report arrives on the main thread.
 */
package com.pelbenia.acd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  /**
   * Local HTTP server for the current test, stopped afterwards so its port and thread are
   * released.
   */
  private HttpServer server;
  /** What the listeners got, in order */
  private final List<Object> calls = new ArrayList<>();

  private final FetchHtmlTask.ResultListener htmlListener = new FetchHtmlTask.ResultListener() {
    @Override
    public void onResult(ShoutcastMetadata metadata) {
      calls.add(metadata);
    }

    @Override
    public void onError(String url, int status) {
      calls.add(url + " " + status);
    }
  };

  private final TrackInfoListener tagListener = info -> calls.add(info);

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  /** Serves body as /7.html to browsers, as a SHOUTcast 1 server does; other clients get audio. */
  private String serve(String body) throws Exception {
    // Port 0 picks a free ephemeral port, so tests never collide on a fixed one.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String agent = exchange.getRequestHeaders().getFirst("User-Agent");
      // Only a request for /7.html with a browser agent gets the page; a task asking for the wrong
      // path or agent would get ICY-audio and fail to parse.
      boolean page = exchange.getRequestURI().getPath().equals("/7.html")
          && agent != null && agent.startsWith("Mozilla");
      byte[] reply = (page ? body : "ICY-audio").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    // The returned url names a stream path, so the task must derive the status page url from it.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
  }

  /** Runs the task's background work, then the main-thread report. */
  private void run(AsyncTask<?, ?, ?> started) throws Exception {
    calls.clear();
    // Blocks until the background work is done.
    started.get();
    // Listeners must only be called on the main thread, never from the background.
    assertTrue(calls.isEmpty());
    shadowOf(getMainLooper()).idle();
  }

  /** A live stream: its server's status page is read into the metadata the dialog shows. */
  @Test
  public void readsTheStatusPageOfTheStreamServer() throws Exception {
    String url = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>3,1,12,100,2,128,Band - Song, live</body></html>");
    run(new FetchHtmlTask(htmlListener).execute(url));
    assertEquals(1, calls.size());
    ShoutcastMetadata m = (ShoutcastMetadata) calls.get(0);
    assertEquals("Band - Song, live", m.getSongTitle());
    assertEquals("3 1 12 100 2 128", m.currentListeners + " " + m.status + " " + m.peakListeners
        + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
  }

  /** No server, or a page that is not a status page: onError with the url, then onResult(null). */
  @Test
  public void reportsStreamErrorsBeforeANullResult() throws Exception {
    // Binds a free port and closes it, so the url points at a port that refuses connections.
    ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
    String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    socket.close();
    run(new FetchHtmlTask(htmlListener).execute(closed));
    // A refused connection reports -1 with the url, followed by a null result.
    assertEquals(closed + " -1", calls.get(0));
    assertNull(calls.get(1));

    String url = serve("<html><body>Not found</body></html>");
    run(new FetchHtmlTask(htmlListener).execute(url));
    // A page that is not a status page reports -3 with the url, followed by null; run cleared the
    // list, so exactly two calls are made.
    assertEquals(url + " -3", calls.get(0));
    assertNull(calls.get(1));
    assertEquals(2, calls.size());
  }

  /** An asset: the tags are read through its descriptor, which the task closes. */
  @Test
  public void readsTheTagsOfAnAsset() throws Exception {
    File file = File.createTempFile("tone", ".ogg");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[64]);
    }
    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    // Offset 16 and length 32 within a 64-byte file; the task must pass the same offset and length
    // on.
    AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 16, 32);
    // The shadow returns tags only for a data source that matches this descriptor, offset and
    // length.
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sox");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
    run(new AssetInfoTask(tagListener).execute(asset));
    TrackInfo info = (TrackInfo) calls.get(0);
    // No album was registered, so album stays null.
    assertEquals("Tone Sox null 2024", info.title + " " + info.artist + " " + info.album + " "
        + info.year);
    // The descriptor is invalid after the task, showing that the task closed it.
    assertFalse(asset.getFileDescriptor().valid());
  }

  /** A remote file: the tags are read from its uri; the year comes from the date tag. */
  @Test
  public void readsTheTagsOfARemoteFile() throws Exception {
    String uri = "http://127.0.0.1:9/song.mp3";
    ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Album");
    // With no year tag, the date 20080101T000000.000Z yields the year 2008.
    ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_DATE, "20080101T000000.000Z");
    run(new FetchTrackInfoTask(tagListener).execute(uri));
    TrackInfo info = (TrackInfo) calls.get(0);
    assertEquals("null null Album 2008", info.title + " " + info.artist + " " + info.album + " "
        + info.year);
  }

  /** No tags, or a file that cannot be read, give null; a cancelled task reports nothing. */
  @Test
  public void reportsNullWithoutTagsAndNothingWhenCancelled() throws Exception {
    // No metadata is registered for this uri, so the task reports one null.
    run(new FetchTrackInfoTask(tagListener).execute("http://127.0.0.1:9/untagged.mp3"));
    assertEquals(1, calls.size());
    assertNull(calls.get(0));

    String broken = "http://127.0.0.1:9/broken.mp3";
    // Makes setting the data source throw for this uri; the task still reports a single null.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
        new IllegalArgumentException("unreadable"));
    run(new FetchTrackInfoTask(tagListener).execute(broken));
    assertEquals(1, calls.size());
    assertNull(calls.get(0));

    // The list is cleared here because run is not used for the cancelled case.
    calls.clear();
    FetchTrackInfoTask task = new FetchTrackInfoTask(tagListener);
    task.execute(broken);
    // Cancelling before the looper is idled keeps the result from being posted, so nothing is
    // reported.
    task.cancel(true);
    shadowOf(getMainLooper()).idle();
    assertTrue(calls.isEmpty());
  }
}
