/*
 * Runs each player screen, once per row of screens, against real AudioService and
 * AudioCacheService instances made in setUp. Those instances are registered as what the app
 * receives when it binds. The host only records started services, so pump idles the main looper,
 * takes the next started intent and runs it by hand until none is left. start, play, click, menu,
 * context and info act as a user would and pump where needed, so assertions see the state after
 * the services have replied to the screen. setUp clears static registries so no test sees
 * receivers or cache maps left by another.
 */
package com.MivaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import com.MivaRia.host.StreamHost;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen jobs of each player screen, driven as a user would, with the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	/** One line per screen: its class and the cache file it merges into its current one. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The second value is the cache file that cacheBoundMergedAndSynced seeds; for Audio70729
		// it is audio_cache.dat rather than a file named after the screen.
		return Arrays.asList(new Object[][] {
			{Audio485977.class, "Audio485977_cache.dat"},
			{Audio533853.class, "Audio533853_cache.dat"},
			{Audio70729.class, "audio_cache.dat"},
			{Audio72331.class, "Audio72331_cache.dat"},
			{Audio72332.class, "Audio72332_cache.dat"},
			{Audio72333.class, "Audio72333_cache.dat"},
			{Audio72335.class, "Audio72335_cache.dat"},
		});
	}

	static final String REMOTE = "http://localhost:8765/remote.wav";
	final Class<? extends Activity> screen;
	final String name, mergedCacheFile;
	Application app;
	AudioService audio;
	AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	Activity activity;
	/**
	 * The intents the screens bind with; run skips any started intent that filterEquals one of
	 * them.
	 */
	Intent start, bindCache;

	public ScreenJobsTest(Class<? extends Activity> screen, String mergedCacheFile) {
		this.screen = screen;
		this.name = screen.getSimpleName();
		this.mergedCacheFile = mergedCacheFile;
	}

	@Before
	public void setUp() {
		// each test starts as a new process would: no registered cache maps, no local receivers
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapRegistry", null);
		// Clearing the singleton makes the next getInstance build a new manager with no receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// AsyncTasks run on the calling thread as soon as they are executed, so their results
		// exist when pump idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source lasts 60000 ms, which shows as 1:00 and as the seek bar maximum.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app = RuntimeEnvironment.getApplication();
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		start = new Intent("com.MivaRia.audio.action.START").setClass(app, AudioService.class);
		bindCache = new Intent(app, AudioCacheService.class);
		ShadowApplication sa = shadowOf(app);
		// A bind with an intent equal to start gets this audio instance's binder, so the screen
		// and the test share one service.
		sa.setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), audio.onBind(start));
		sa.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
				cache.onBind(bindCache));
	}

	@Test
	public void open() {
		start();
		assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
				app.getPackageName())), activity.getTitle().toString());
		// A row title is the screen name plus " Track 1" for row 0.
		assertEquals(name + " Track 1", rowTitle(0));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void playTappedTrack() {
		// Row 1 holds Track 2.
		play(1);
		assertTrue(audio.isPlaying());
		assertEquals(name + " Track 2", audio.getCurrentItem().title);
		assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controls() {
		play(0);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals(name + " Track 2", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(name + " Track 1", audio.getCurrentItem().title);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The listener is called as if the user dragged to 30000 ms; the service position follows,
		// and the label shows 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		pump();
		assertEquals(30000, audio.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
		menu(R.id.stop);
		assertTrue(audio.isStopped());
		// Stopping resets the time label to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeat() {
		start();
		// One tap on the repeat indicator gives ONE_TRACK and one tap on shuffle gives SHUFFLE,
		// each with its toast.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
		// Both modes are stored by enum name in the com.MivaRia.AudioActivity preferences.
		SharedPreferences prefs = app.getSharedPreferences("com.MivaRia.AudioActivity", 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void share() {
		play(0);
		menu(R.id.share);
		assertTrue(sent().contains(audio.getNowPlayingText()));
		// Context group 4 on row 2 shares that row as "<screen> Remote" followed by its URL.
		context(2, 4);
		assertTrue(sent().contains(name + " Remote " + REMOTE));
	}

	@Test
	public void trackInfo() {
		// The stream host's title feeds row 3 and the retriever's artist for REMOTE feeds row 2;
		// row 0's title comes from the list.
		StreamHost.shared().setTitle("Song A");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist R");
		start();
		Dialog info = info(3);
		assertTrue(text(info, R.id.title_text).endsWith("Song A"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
		start(); // the host prepares a managed dialog only when it creates it
		assertEquals("Artist R", text(info(2), R.id.artist_text));
		start();
		assertEquals(name + " Track 1", text(info(0), R.id.title_text));
	}

	@Test
	public void ringtoneNotificationAlarm() {
		// Storage is mounted and write-settings is denied, so choosing group 2 on row 0 first asks
		// the user to open ACTION_MANAGE_WRITE_SETTINGS.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		context(0, 2);
		button(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// With the mode now allowed and the result delivered, the screen asks for
		// WRITE_EXTERNAL_STORAGE; once that is granted, row 0 becomes the notification sound.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		pump();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// Group 3 on row 3, a live stream, is refused as an alarm sound with a toast.
		context(3, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// With storage unmounted, the same notification-sound request is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(0, 2);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
				app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandableList() throws Exception {
		start();
		Menu bar = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		assertTrue(bar.findItem(R.id.share).isVisible());
		MenuItem refresh = bar.findItem(R.id.refresh);
		// Only screens whose track types include "playlist" have a refresh item; for the others
		// the test ends here.
		if (!Arrays.asList(app.getResources().getStringArray(app.getResources().getIdentifier(
				name + "_track_types", "array", app.getPackageName()))).contains("playlist")) {
			assertNull(refresh);
			return;
		}
		int rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
		row(4).performClick(); // the first track of the expanded part
		pump();
		// The saved list file is deleted first, so the file's presence after refresh shows that
		// the refresh rewrote it.
		app.deleteFile(name + "_playlist.json");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The item's action view stays expanded while the refresh jobs wait; pump runs them and
		// collapses it.
		assertTrue(refresh.isActionViewExpanded());
		pump();
		assertFalse(refresh.isActionViewExpanded());
		// The refreshed list has the same row count as before.
		assertEquals(rows, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
		// next from row 4 reaches a row titled Radio, and the notification still opens this
		// screen.
		click(R.id.next);
		assertTrue(audio.getCurrentItem().title.endsWith("Radio"));
		Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(screen.getName(), open.getComponent().getClassName());
	}

	@Test
	public void recreateKeepsState() {
		play(0);
		String status = text(R.id.track_title);
		// Info for row 0 is open before recreate; after showDialog(2) the restored dialog belongs
		// to the new activity and still shows Track 1.
		info(0);
		controller.recreate();
		activity = controller.get();
		pump();
		activity.showDialog(2); // as the framework restores the managed info dialog
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.getOwnerActivity() == activity && info.isShowing());
		assertEquals(name + " Track 1", text(info, R.id.title_text));
		assertEquals(status, text(R.id.track_title));
		assertEquals(name + " Track 1", rowTitle(0));
	}

	@Test
	public void recreateWhileTrackInfoLoads() {
		start();
		// Group 6 is track info; it shows the progress dialog, which is restored as dialog 3
		// below.
		context(0, 6); // the asset's info is still on its way when the screen is recreated
		controller.recreate();
		activity = controller.get();
		activity.showDialog(3); // as the framework restores the managed progress dialog
		pump();
		assertEquals(name + " Track 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void stopBeforeServiceConnects() {
		// The screen stops before pump delivers the bind callback, and no bound connection may
		// remain.
		controller = Robolectric.buildActivity(screen).create().start().stop(); // before the bind calls back
		pump();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void goToCurrentTrack() {
		start();
		menu(R.id.goto_current_track);
		// With nothing playing, the menu answers with the no_current_track toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheBoundMergedAndSynced() throws Exception {
		try (FileOutputStream out = app.openFileOutput(mergedCacheFile, 0)) {
			// One tab-separated line for a URI; playing binds the cache, which must take in this
			// entry and delete the file.
			out.write("http://localhost:8765/old.wav\tNONE\tfalse\t0\t\n".getBytes("UTF-8"));
		}
		play(0);
		assertTrue(cache.isItemAvailable("http://localhost:8765/old.wav"));
		assertFalse(app.getFileStreamPath(mergedCacheFile).exists());
		// Pausing, stopping and starting the screen leaves the cache showing the current track as
		// PLAYING.
		controller.pause().stop().start();
		pump();
		assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(audio.getCurrentItem().uri).state);
	}

	// --- how a user and the system reach the screen ---

	void start() {
		// setup takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		pump();
	}

	void play(int row) {
		start();
		row(row).performClick();
		pump();
	}

	/** Runs what the screen asked of the services until nothing more is asked. */
	void pump() {
		// At most 100 rounds; screens and services that keep starting services fail the test
		// instead of looping forever.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			run(intent);
		}
		fail("services keep starting");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void run(Intent intent) {
		Class c;
		try {
			// An unknown class fails as an AssertionError before the bind check runs.
			c = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (intent.filterEquals(start) || intent.filterEquals(bindCache))
			return; // the host records binds as starts
		// The two bound services go to the setUp instances. Any other IntentService handles its
		// one intent on this thread and is then destroyed, and any other service gets a fresh
		// instance.
		if (c == AudioService.class)
			audio.onStartCommand(intent, 0, 1);
		else if (c == AudioCacheService.class)
			cache.onStartCommand(intent, 0, 1);
		else if (IntentService.class.isAssignableFrom(c))
			Robolectric.buildIntentService(c, intent).create().handleIntent().destroy();
		else
			Robolectric.buildService((Class<? extends Service>) c, intent).create().startCommand(0, 1);
	}

	View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Layout at 480 by 2000 creates the view holders; a position outside the laid-out area
		// gives null and a NullPointerException.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	/** Long-presses a row and picks the entry of the given action group. */
	void context(int row, int group) {
		// Builds the row's context menu and selects the first entry in the group. The tests use
		// group 2 for the notification sound, 3 for the alarm, 4 for share and 6 for track info.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group) {
				activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
				return;
			}
		fail("no context menu entry " + group);
	}

	/** Track info of a row: the progress shows, then the info dialog. */
	Dialog info(int row) {
		context(row, 6);
		// The progress dialog shows first; pump lets the info load, and the info dialog becomes
		// the latest one.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	void button(Dialog dialog, int which) {
		// The dialog may be either a support or a framework AlertDialog, and both expose
		// getButton.
		Button b = (dialog instanceof android.support.v7.app.AlertDialog
				? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which));
		b.performClick();
		pump();
	}

	String sent() {
		// The next started activity must be an ACTION_SEND; its text extra is returned.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
