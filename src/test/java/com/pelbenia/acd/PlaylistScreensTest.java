package com.pelbenia.acd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pelbenia.acd.AudioService.PlaybackState;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen jobs on every playlist screen the launcher lists, each screen opened from the launcher
 * and driven through its views, menus and dialogs, with the real AudioService, playlist manager and
 * SetRingtoneService run on the intents the screen starts. All screens hold the same four tracks:
 * an asset tone, a remote file, a live stream and an M3U list that expands into three more.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
  private static final String START = "com.pelbenia.acd.audio.action.START";
  private static final List<String> ROWS = Arrays.asList("Tone", "Remote track", "Live stream",
      "Tone again", "Another remote track", "Another live stream");

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    List<Object[]> screens = new ArrayList<>();
    for (Class<?> screen : Activity000.SCREENS) {
      screens.add(new Object[] {screen.getSimpleName()});
    }
    return screens;
  }

  private final String name;
  private Application app;
  private ServiceController<AudioService> audioController;
  private ServiceController<AudioCacheService> cacheController;
  private AudioService audio;
  private AudioCacheService cache;
  private SetRingtoneServiceTest.MediaStoreProvider media;
  private ActivityController<? extends Activity> controller;
  private AndromoActivity screen;
  /** The intents of the services the screen started, as they were run */
  private final List<Intent> ran = new ArrayList<>();
  private int startId;
  private HttpServer server;

  public PlaylistScreensTest(String name) {
    this.name = name;
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = app.getAssets().openFd("tone.ogg")) {
      DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
          afd.getLength());
      ShadowMediaPlayer.addMediaInfo(tone, new MediaInfo(65000, 0));
      ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Sox");
      ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tones");
      ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2024");
    }
    // The services the screens bind: the cache service by its own intent, AudioService by any other
    audioController = Robolectric.buildService(AudioService.class).create();
    cacheController = Robolectric.buildService(AudioCacheService.class).create();
    audio = audioController.get();
    cache = cacheController.get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(null));
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
        new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** Ends the screen and the services, whose receivers would outlive the test in LocalBroadcastManager */
  @After
  public void tearDown() {
    if (controller != null) controller.close();
    audioController.destroy();
    cacheController.destroy();
    idle();
    if (server != null) server.stop(0);
  }

  private static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  /**
   * Runs the services the screen started, as the system would, until none is left: AudioService
   * and the cache service get the intent, an IntentService handles it. bindService records its
   * intent among the started ones: START to AudioService, no action to the cache service.
   */
  private void deliver() throws Exception {
    idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      Class<?> service = Class.forName(intent.getComponent().getClassName());
      if (service == AudioService.class && !START.equals(intent.getAction())) {
        audio.onStartCommand(intent, 0, ++startId);
      } else if (service == AudioCacheService.class && intent.getAction() != null) {
        cache.onStartCommand(intent, 0, ++startId);
      } else if (IntentService.class.isAssignableFrom(service)) {
        Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent)
            .create().get(), intent);
      } else {
        continue;
      }
      ran.add(intent);
    }
  }

  /** @return the intents that ran in the service since the last call */
  private List<Intent> ran(Class<?> service) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : ran) {
      if (intent.getComponent().getClassName().equals(service.getName())) found.add(intent);
    }
    ran.clear();
    return found;
  }

  /** Chooses the screen in the launcher, as a user does, and starts it. */
  private void launch() throws Exception {
    Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    int position = -1;
    for (int i = 0; i < Activity000.SCREENS.length; i++) {
      if (Activity000.SCREENS[i].getSimpleName().equals(name)) position = i;
    }
    list.performItemClick(null, position, position);
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    controller = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    screen = (AndromoActivity) controller.get();
  }

  /** Opens the screen and lets its manager load the playlist; the remote tracks can be played. */
  private void open() throws Exception {
    launch();
    deliver();
    for (int i = 0; i < adapter().getItemCount(); i++) {
      if (!adapter().getItem(i).isAsset()) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adapter().getItem(i).uri),
            new MediaInfo(180000, 0));
      }
    }
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  private View row(int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 5000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private List<String> rows() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter().getItemCount(); i++) {
      titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  private String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    deliver();
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** Chooses an item of the options menu, or of one of its sub-menus. */
  private void menu(int id) throws Exception {
    menu().performIdentifierAction(id, 0);
    deliver();
  }

  /** Long-presses a row and chooses the item with the title from its context menu. */
  private void rowMenu(int position, int title) throws Exception {
    chooseFromRowMenu(position, title);
    deliver();
  }

  /** Chooses the item as rowMenu does, leaving what it posts unrun. */
  private void chooseFromRowMenu(int position, int title) {
    assertTrue(row(position).performLongClick());
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (app.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
        items.performItemClick(null, i, i);
        return;
      }
    }
    fail("no " + app.getString(title) + " in the menu of row " + position);
  }

  /**
   * Chooses track info on a row: the progress dialog shows until the read ends with another dialog
   * or a toast. Returns the dialog shown after the progress dialog, or null.
   */
  private Dialog trackInfo(int position) throws Exception {
    int shown = ShadowDialog.getShownDialogs().size();
    int toasts = ShadowToast.shownToastCount();
    rowMenu(position, R.string.audio_context_menu_track_info);
    // the context menu, the progress dialog, then the result
    for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().size() < shown + 3
        && ShadowToast.shownToastCount() == toasts; i++) {
      Thread.sleep(20);
      idle();
    }
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    assertTrue(dialogs.get(shown + 1) instanceof ProgressDialog);
    return dialogs.size() > shown + 2 ? dialogs.get(shown + 2) : null;
  }

  /** Closes the track-info dialog; Robolectric prepares a managed dialog only when it creates it. */
  private void closeInfo(Dialog info) {
    info.findViewById(android.R.id.button1).performClick();
    idle();
    screen.removeDialog(2);
  }

  /** @return the settings page the screen opened for a result, or null */
  private Intent settingsPage() {
    for (IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
      if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) return started.intent;
    }
    return null;
  }

  private void allowWriteSettings(boolean allow) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(),
        allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Answers the screen's last request for the storage permission. */
  private void answerStorageRequest(int result) throws Exception {
    PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    if (result == PackageManager.PERMISSION_GRANTED) {
      shadowOf(app).grantPermissions(request.requestedPermissions);
    }
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {result});
    deliver();
  }

  /** @return the title of the MediaStore row that is the default sound of the type, or null */
  private String sound(int type) {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    return uri == null ? null : media.rows.get((int) ContentUris.parseId(uri) - 1).getAsString("title");
  }

  @Test
  public void showsItsTitleRowsAndControlsAndGoesUp() throws Exception {
    open();
    assertEquals(app.getString(screen.getResources().getIdentifier(name + "_activity_title",
        "string", app.getPackageName())), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    assertEquals(ROWS, rows());
    for (int id : new int[] {R.id.prev, R.id.play, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
        R.id.indicator_repeat}) {
      assertTrue(screen.findViewById(id).isShown());
    }
    assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    // AudioService is bound while the screen is started, and the cache service where it keeps one
    int services = 1;
    for (Field field : screen.getClass().getDeclaredFields()) {
      if (field.getType() == AudioCacheService.class) services = 2;
    }
    assertEquals(services, shadowOf(app).getBoundServiceConnections().size());
    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof ImageButton
          && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) child.performClick();
    }
    assertEquals(Activity000.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
    controller.pause().stop();
    assertEquals(services, shadowOf(app).getUnboundServiceConnections().size());
  }

  @Test
  public void playsATappedRowAndFollowsTheService() throws Exception {
    open();
    row(0).performClick();
    deliver();
    assertEquals(PlaybackState.Playing, audio.getState());
    assertEquals("Tone", audio.getCurrentItem().title);
    assertEquals("Tone", text(R.id.track_title));
    assertEquals("1:05", text(R.id.time_total));
    assertFalse(screen.findViewById(R.id.play).isShown());
    SeekBar bar = screen.findViewById(R.id.seekbar);
    assertEquals(65000, bar.getMax());
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    idle();
    assertEquals(30000, audio.getPosition());
    assertEquals(30000, bar.getProgress());
    assertEquals("0:30", text(R.id.time_current));
    click(R.id.pause);
    assertEquals(PlaybackState.Paused, audio.getState());
    assertTrue(screen.findViewById(R.id.play).isShown());
    click(R.id.play);
    assertEquals(PlaybackState.Playing, audio.getState());
    assertTrue(screen.findViewById(R.id.pause).isShown());
    click(R.id.next);
    assertEquals("Remote track", audio.getCurrentItem().title);
    assertEquals("Remote track", text(R.id.track_title));
    assertEquals("3:00", text(R.id.time_total));
    click(R.id.prev);
    assertEquals("Tone", audio.getCurrentItem().title);
    assertEquals("Tone", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatAreKeptInThePreferences() throws Exception {
    open();
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    click(R.id.indicator_repeat);
    assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    // the screen opened again shows the modes in its menu
    controller.pause().stop().destroy();
    deliver();
    open();
    assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
  }

  @Test
  public void optionsMenuSharesRefreshesGoesToTheTrackAndStops() throws Exception {
    open();
    row(1).performClick();
    deliver();
    menu(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
        share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "Remote track")));
    // refresh expands the list through the manager, with the spinner until it answers
    ran.clear();
    assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
    assertTrue(MenuItemCompat.isActionViewExpanded(menu().findItem(R.id.refresh)));
    deliver();
    assertTrue(ran.get(0).getAction().endsWith(".PlaylistManager.action.EXPAND"));
    assertFalse(MenuItemCompat.isActionViewExpanded(menu().findItem(R.id.refresh)));
    assertEquals(ROWS, rows());
    menu(R.id.goto_current_track);
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    menu(R.id.stop);
    assertEquals(PlaybackState.Stopped, audio.getState());
    assertTrue(screen.findViewById(R.id.play).isShown());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void rowMenuShowsTrackInfoSharesAndSetsSounds() throws Exception {
    open();
    Dialog info = trackInfo(0);
    assertEquals("Tone", text(info, R.id.title_text));
    assertEquals("Sox", text(info, R.id.artist_text));
    assertEquals("Tones", text(info, R.id.album_text));
    assertEquals("2024", text(info, R.id.year_text));
    closeInfo(info);
    // a live stream's status page, from its server
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] page = "<html><body>3,1,12,100,2,128,Band - Song</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    adapter().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    info = trackInfo(2);
    assertTrue(text(info, R.id.title_text).startsWith("Live stream"));
    assertTrue(text(info, R.id.title_text).endsWith("Band - Song"));
    assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    closeInfo(info);

    rowMenu(0, R.string.audio_context_menu_share);
    assertEquals(app.getString(R.string.listening_to, "Tone"),
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    // ringtone: the app is sent to the settings page, then asks for storage, then sets it
    allowWriteSettings(false);
    rowMenu(0, R.string.audio_context_menu_ringtone);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    idle();
    Intent settings = settingsPage();
    assertEquals("package:com.pelbenia.acd", settings.getDataString());
    allowWriteSettings(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
    deliver();
    answerStorageRequest(PackageManager.PERMISSION_GRANTED);
    assertEquals(1, ran(SetRingtoneService.class).size());
    assertEquals("Tone", sound(RingtoneManager.TYPE_RINGTONE));
    // with both permissions, straight away
    rowMenu(0, R.string.audio_context_menu_notification_sound);
    rowMenu(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("Tone", sound(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("Tone", sound(RingtoneManager.TYPE_ALARM));
  }

  /** The expanded list keeps the screen that owns it, for the notification and for the screen's cached copies. */
  @Test
  public void theNotificationOpensTheScreenAndADownloadedTrackPlaysFromItsCopy() throws Exception {
    open();
    row(0).performClick();
    deliver();
    Intent opens = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(screen.getClass().getName(), opens.getComponent().getClassName());
    assertTrue(opens.getBooleanExtra("fromNotification", false));
    // a track downloaded through the screen's cache service, where it keeps one
    for (Field field : screen.getClass().getDeclaredFields()) {
      if (field.getType() != AudioCacheService.class) continue;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        exchange.sendResponseHeaders(200, 4);
        exchange.getResponseBody().write(new byte[] {'O', 'g', 'g', 'S'});
        exchange.close();
      });
      server.start();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.ogg";
      audio.getPlaylist().getItem(1).uri = url;
      field.setAccessible(true);
      assertTrue(((AudioCacheService) field.get(screen)).download(url));
      deliver();
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(url)), new MediaInfo(180000, 0));
      row(1).performClick();
      deliver();
      assertEquals(PlaybackState.Playing, audio.getState());
      assertEquals("Remote track", audio.getCurrentItem().title);
      assertFalse(audio.isStreaming());
    }
  }

  /** A screen stopped after its services went away lets them go, and binds again when it starts. */
  @Test
  public void aScreenStoppedAfterItsServicesWentAwayBindsAgainOnStart() throws Exception {
    launch();
    idle();
    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
    }
    controller.pause().stop();
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    controller.start();
    idle();
    assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
  }

  /**
   * A screen recreated while it reads an asset's info reads it again before its playlist is back.
   * Robolectric keeps no managed dialogs in the saved state, so the test shows the progress dialog
   * again as the system does.
   */
  @Test
  public void aScreenRecreatedDuringATrackInfoReadReadsItAgain() throws Exception {
    open();
    chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
    Bundle state = new Bundle();
    controller.saveInstanceState(state).pause().stop().destroy();
    controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
    screen = (AndromoActivity) controller.get();
    int shown = ShadowDialog.getShownDialogs().size();
    screen.showDialog(3);
    for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().size() < shown + 2; i++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals("Tone", text(ShadowDialog.getShownDialogs().get(shown + 1), R.id.title_text));
  }

  @Test
  public void withoutAPlaylistTheControlsSayNoPlaylist() throws Exception {
    // the manager hasn't answered the screen's LOAD yet
    launch();
    idle();
    assertEquals(0, adapter() == null ? 0 : adapter().getItemCount());
    screen.findViewById(R.id.next).performClick();
    assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    screen.findViewById(R.id.prev).performClick();
    assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    assertTrue(menu().performIdentifierAction(R.id.share, 0));
    assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    for (Intent intent : shadowOf(app).getAllStartedServices()) {
      assertTrue(intent.getAction(), intent.getAction() == null || START.equals(intent.getAction())
          || intent.getAction().endsWith(".PlaylistManager.action.LOAD"));
    }
  }

  @Test
  public void aLiveStreamIsRefusedAsASound() throws Exception {
    open();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    rowMenu(2, R.string.audio_context_menu_alarm_sound);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    assertTrue(ran(SetRingtoneService.class).isEmpty());
    assertNull(sound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void aRefusedPermissionSetsNothing() throws Exception {
    open();
    // write settings: cancelled in the app's dialog, then refused on the settings page
    allowWriteSettings(false);
    rowMenu(0, R.string.audio_context_menu_notification_sound);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
    idle();
    assertNull(settingsPage());
    rowMenu(0, R.string.audio_context_menu_notification_sound);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    idle();
    Intent settings = settingsPage();
    shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
    deliver();
    assertNull(shadowOf(screen).getLastRequestedPermission());
    // storage refused at the system prompt
    allowWriteSettings(true);
    rowMenu(0, R.string.audio_context_menu_alarm_sound);
    answerStorageRequest(PackageManager.PERMISSION_DENIED);
    assertTrue(ran(SetRingtoneService.class).isEmpty());
    assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    assertNull(sound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void aFailedTrackInfoReadIsReported() throws Exception {
    open();
    adapter().getItem(0).uri = "missing.ogg";
    Dialog info = trackInfo(0);
    // each screen reports it in its own way: a failure toast, or else the dialog with the title alone
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null) {
      assertTrue(toast, Arrays.asList(app.getString(R.string.unable_to_get_track_info),
          app.getString(R.string.error_could_not_get_selected_item),
          app.getString(R.string.track_not_installed_unable_to_get_info, "Tone")).contains(toast));
    } else {
      assertTrue("the failure is reported", info != null);
      assertEquals("Tone", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
  }
}
