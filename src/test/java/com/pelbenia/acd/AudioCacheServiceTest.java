/*
 * Tests AudioCacheService's cache jobs end to end. setUp starts a loopback HTTP server that
 * answers by path: a 404, an HTML page, the tone sent in two halves gated by latches, or the whole
 * tone. It also registers a receiver for three cache broadcasts and binds the service to get its
 * CacheBinding. runStartedServices acts as the system, running each started intent synchronously
 * in its service and idling the main looper between them. Each test can then check which jobs ran
 * and in what order, item states in the map, files on disk and the broadcasts received.
 */
package com.pelbenia.acd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.pelbenia.acd.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache jobs, driven through AudioCacheService's intents and binding, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Every action, extra and broadcast name used in these tests is built from this prefix.
   */
  private static final String X = "com.example.acd.";
  private static final byte[] TONE = new byte[40000];

  static {
    // A fixed seed gives the same 40000 bytes on every run, so a download can be compared byte for
    // byte.
    new Random(1).nextBytes(TONE);
  }

  private HttpServer server;
  private String base;
  /**
   * Set on the server's thread and read by the test thread, hence volatile; it holds the Accept
   * header of the latest request.
   */
  private volatile String accept;
  /**
   * The slow path counts this down after flushing half the tone, then waits on sendRest before
   * sending the rest, so a test can cancel mid-download.
   */
  private final CountDownLatch firstHalfSent = new CountDownLatch(1);
  private final CountDownLatch sendRest = new CountDownLatch(1);
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private CacheBinding cache;
  /**
   * Filled by the receiver on the main looper; eventActions strips the broadcast prefix from each
   * entry.
   */
  private final List<Intent> events = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      events.add(intent);
    }
  };

  @Before
  public void setUp() throws IOException {
    // Downloads need mounted external storage. The last test unmounts it to check that a request
    // is refused.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTasks run inline on the calling thread, so work handed to them finishes before the next
    // step of the test.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String event : new String[] {"ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
      filter.addAction(X + "AudioCache.broadcast." + event);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // onBind returns a ServiceBinder, and its weak reference yields the object the tests drive as
    // a CacheBinding.
    cache = (CacheBinding) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
  }

  @After
  public void tearDown() {
    // LocalBroadcastManager is a static instance that outlives the test
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    controller.destroy();
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    accept = exchange.getRequestHeaders().getFirst("Accept");
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/missing.mp3")) {
      // A length of -1 sends the status with no body.
      exchange.sendResponseHeaders(404, -1);
    } else if (path.equals("/page.mp3")) {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // A 200 whose six-byte body is HTML, which the download must reject by its content type.
      exchange.sendResponseHeaders(200, 6);
      exchange.getResponseBody().write("<html>".getBytes());
    } else {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, TONE.length);
      OutputStream body = exchange.getResponseBody();
      if (path.equals("/slow.mp3")) {
        body.write(TONE, 0, TONE.length / 2);
        body.flush();
        firstHalfSent.countDown();
        try {
          // The bounded wait lets the handler finish after ten seconds even if a test never
          // releases the latch.
          sendRest.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        body.write(TONE, TONE.length / 2, TONE.length - TONE.length / 2);
      } else {
        body.write(TONE);
      }
    }
    exchange.close();
  }

  /** Runs the services that were started, in order, as the system would; returns their names. */
  private List<String> runStartedServices() {
    List<String> ran = new ArrayList<>();
    shadowOf(getMainLooper()).idle();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      // The short class name, such as ".FileDownloader", with its dot removed; it picks the
      // service and is the name returned.
      String name = i.getComponent().getShortClassName().replace(".", "");
      ran.add(name);
      if (name.equals("FileDownloader")) {
        Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
      } else if (name.equals("AudioCacheLoader")) {
        Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
      } else if (name.equals("AudioCacheSaver")) {
        Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
      } else {
        // Any other started service is taken to be AudioCacheUpdater.
        Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
      }
      shadowOf(getMainLooper()).idle();
    }
    return ran;
  }

  private void send(Intent intent) {
    // Passes the intent to the created service's onStartCommand with start id 1.
    controller.withIntent(intent).startCommand(0, 1);
  }

  private static Intent download(String url) {
    return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url);
  }

  private List<String> eventActions() {
    List<String> actions = new ArrayList<>();
    for (Intent event : events) {
      actions.add(event.getAction().substring((X + "AudioCache.broadcast.").length()));
    }
    return actions;
  }

  @Test
  public void downloadWritesTheFileAndTheMapMarksItDownloaded() throws IOException {
    cache.setCurrentFile("A1_cache.dat");
    // Drains what setting the file started, so the list checked below holds only the download's
    // jobs.
    runStartedServices(); // the screen's file does not exist yet
    String url = base + "tone.mp3";
    send(download(url));
    assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStartedServices());
    assertEquals("audio/*", accept);
    assertTrue(cache.isDownloaded(url));
    assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
    assertArrayEquals(TONE, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
    // Loading the saved file on its own shows that the saver wrote the downloaded flag to disk.
    assertTrue(AudioCacheMap.load(app.getFileStreamPath("A1_cache.dat")).isDownloaded(url));
  }

  @Test
  public void playAfterDownloadFiresTheAutoplayIntent() {
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.pelbenia.acd.audio.action.PLAY"), 0);
    send(download(base + "tone.mp3").putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));
    // Nothing is broadcast at request time. The PLAY broadcast comes only after the downloader job
    // runs.
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    runStartedServices();
    assertEquals("com.pelbenia.acd.audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
    String url = base + "slow.mp3";
    // download() starts the FileDownloader intent read on the next line rather than running it.
    assertTrue(cache.download(url));
    Intent request = shadowOf(app).getNextStartedService();
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
    // Runs on its own thread because the server blocks mid-body, which leaves the test thread free
    // to cancel.
    Thread thread = new Thread(() -> downloader.onHandleIntent(request));
    thread.start();
    assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
    // Delivers the state change the downloader posted, so the item reads DOWNLOADING.
    shadowOf(getMainLooper()).idle();
    assertEquals(CacheState.DOWNLOADING, cache.getItem(url).state);
    cache.cancelDownload(url);
    // The cancel arrives as a second start intent to the running downloader, with start id 2,
    // while its onHandleIntent is still busy.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // Releasing the server lets the blocked read return, so the downloader can stop and drop its
    // partial file.
    sendRest.countDown();
    thread.join(10000);
    shadowOf(getMainLooper()).idle();
    assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
    assertFalse(new File(cache.getPath(url)).exists());
  }

  @Test
  public void deleteRemovesTheDownloadedCopy() {
    String url = base + "tone.mp3";
    send(download(url));
    runStartedServices();
    File copy = new File(cache.getPath(url));
    assertTrue(copy.exists());
    send(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url));
    // Only the main looper is idled after DELETE and no started job is run, yet the copy is gone.
    shadowOf(getMainLooper()).idle();
    assertFalse(copy.exists());
    assertFalse(cache.isDownloaded(url));
    assertEquals(CacheState.READY, cache.getItem(url).state);
    assertEquals(Arrays.asList("DELETED"), eventActions());
  }

  @Test
  public void savedCacheLoadsBack() {
    cache.setCurrentFile("A5_cache.dat");
    runStartedServices();
    cache.setState("k", CacheState.PAUSED);
    cache.setPosition("k", 42);
    cache.setDownloaded("k", true);
    send(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "A5_cache.dat"));
    assertEquals(Arrays.asList("AudioCacheSaver"), runStartedServices());
    // Destroying the first service and clearing the map registered for this file make the second
    // service start empty. Its data can then come only from the saved file.
    controller.destroy();
    runStartedServices();
    AudioCacheService.registerMap("A5_cache.dat", null);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    AudioCacheService second = controller.get();
    second.setCurrentFile("A5_cache.dat");
    // Right after setCurrentFile the key is still absent; it arrives with the loader job run next.
    assertFalse(second.contains("k"));
    assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());
    CacheItem item = second.getItem("k");
    assertEquals(CacheState.PAUSED, item.state);
    assertEquals(42, item.position);
    assertTrue(item.downloaded);
  }

  @Test
  public void mergeFileTakesTheSharedCacheOnlyOnce() throws IOException {
    AudioCacheMap shared = new AudioCacheMap(null);
    shared.setDownloaded("old", true);
    // Writes a shared cache file in the app's files directory for mergeFile to take in.
    shared.save(app.getFileStreamPath("audio_cache.dat"));
    cache.mergeFile("audio_cache.dat");
    cache.setCurrentFile("A6_cache.dat");
    cache.setState("new", CacheState.PLAYING);
    runStartedServices();
    assertTrue(cache.isDownloaded("old"));
    assertEquals(CacheState.PLAYING, cache.getItem("new").state);
    // The merged shared file is deleted, so the second mergeFile finds nothing and starts no job.
    assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    cache.mergeFile("audio_cache.dat");
    assertTrue(runStartedServices().isEmpty());
  }

  @Test
  public void httpErrorsAndHtmlPagesEndInErrorWithoutAFile() {
    for (String name : new String[] {"missing.mp3", "page.mp3"}) {
      String url = base + name;
      // The request is accepted even though this download will fail.
      assertTrue(cache.download(url));
      String path = cache.getPath(url);
      runStartedServices();
      assertEquals(CacheState.ERROR, cache.getItem(url).state);
      assertFalse(cache.isDownloaded(url));
      assertFalse(new File(path).exists());
    }
    assertEquals(Arrays.asList("ERROR", "ERROR"), eventActions());
    // The 404 message starts with the HTTP status, and the HTML case names the rejected content
    // type.
    assertTrue(events.get(0).getStringExtra(X + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
    assertTrue(events.get(1).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
  }

  @Test
  public void downloadSkipsPendingAndCachedKeysAndNeedsMountedStorage() {
    String url = base + "tone.mp3";
    assertTrue(cache.download(url));
    // A repeat request while the first is pending still returns true but starts no second job.
    assertTrue(cache.download(url)); // already pending
    assertEquals(Arrays.asList("FileDownloader"), runStartedServices());
    // Once downloaded, a request returns true, leaves the item READY and broadcasts
    // ALREADY_IN_CACHE instead of downloading again.
    assertTrue(cache.download(url)); // already cached
    assertTrue(runStartedServices().isEmpty());
    assertEquals(CacheState.READY, cache.getItem(url).state);
    assertEquals(Arrays.asList("ALREADY_IN_CACHE"), eventActions());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertFalse(cache.download(base + "other.mp3"));
    assertTrue(runStartedServices().isEmpty());
    // Without mounted storage, download returns false, starts no job and the service leaves the
    // foreground.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
  }
}
