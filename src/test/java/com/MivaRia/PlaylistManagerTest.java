/*
 * Runs each of the eight playlist manager intent services, one intent at a time. It checks the
 * broadcasts each manager sends, the STATUS it stores in its preferences and the static list it
 * holds. run puts the action and extras under the manager's own prefix, handles the intent
 * synchronously and idles the looper, so the broadcasts arrive in got. shared reaches the
 * manager's static list by reflection, so tests can seed it before SAVE or EXPAND and read it back
 * after LOAD. Each test loops over MANAGERS and puts the class name in its assertion messages.
 */
package com.MivaRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** LOAD, EXPAND, SAVE and CANCEL through each of the eight playlist managers, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * prefix uses the part of each simple name before the underscore as that manager's screen
	 * name.
	 */
	static final List<Class<? extends IntentService>> MANAGERS = List.of(Audio485977_PlaylistManager.class,
			Audio533853_PlaylistManager.class, Audio70729_PlaylistManager.class, Audio72331_PlaylistManager.class,
			Audio72332_PlaylistManager.class, Audio72333_PlaylistManager.class, Audio72334_PlaylistManager.class,
			Audio72335_PlaylistManager.class);
	/**
	 * Every extra key, on requests and on broadcasts, carries this prefix.
	 */
	static final String X = "com.MivaRia.PlaylistManager.extra.";
	/**
	 * The key comes back as the PLAYLIST_ID extra of the loaded broadcast.
	 */
	static final String ID = "Audio533853/playlist_7";

	Application app;
	final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// One filter takes all five broadcasts of every manager. A broadcast with another
		// manager's prefix would still land in got, but run would then strip the wrong length and
		// the name comparison would fail.
		IntentFilter f = new IntentFilter();
		for (Class<?> m : MANAGERS)
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				f.addAction(prefix(m) + "broadcast." + b);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f);
	}

	static String prefix(Class<?> m) {
		// For example, Audio72331_PlaylistManager gives "com.MivaRia.Audio72331.PlaylistManager.".
		return "com.MivaRia." + m.getSimpleName().split("_")[0] + ".PlaylistManager.";
	}

	/** Runs one intent through the manager as its worker thread would; returns the broadcasts it sent. */
	List<String> run(Class<? extends IntentService> m, String action, Object... extras) {
		Intent i = new Intent(prefix(m) + "action." + action);
		// Extras come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			// Typed putExtra calls let the manager read each value with the matching getter; any
			// value not Long, Integer or Boolean is cast to String, so other types throw
			// ClassCastException.
			if (v instanceof Long) i.putExtra(X + extras[k], (Long) v);
			else if (v instanceof Integer) i.putExtra(X + extras[k], (Integer) v);
			else if (v instanceof Boolean) i.putExtra(X + extras[k], (Boolean) v);
			else i.putExtra(X + extras[k], (String) v);
		}
		// Clearing first makes the result only what this one intent caused.
		got.clear();
		IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(m, i).create();
		// handleIntent runs the intent on the test thread, not on the service's worker thread.
		c.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent b : got)
			names.add(b.getAction().substring(prefix(m).length() + "broadcast.".length()));
		return names;
	}

	String status(Class<?> m) {
		String p = prefix(m);
		// The preferences file name is the prefix without its trailing dot.
		return app.getSharedPreferences(p.substring(0, p.length() - 1), 0).getString("STATUS", null);
	}

	/** The manager's static list: handed over when p is given, else read back. */
	static Playlist shared(Class<?> m, Playlist p) throws Exception {
		// Methods are matched by shape, not by name. Any static one-argument method taking a
		// Playlist is invoked as the setter, and any static no-argument method returning a
		// Playlist as the getter. When p is given, every matching setter is called and null is
		// returned.
		for (Method s : m.getDeclaredMethods()) {
			if (!Modifier.isStatic(s.getModifiers()))
				continue;
			s.setAccessible(true);
			if (p != null && s.getParameterCount() == 1 && s.getParameterTypes()[0] == Playlist.class)
				s.invoke(null, p);
			if (p == null && s.getParameterCount() == 0 && s.getReturnType() == Playlist.class)
				return (Playlist) s.invoke(null);
		}
		return null;
	}

	/**
	 * Built from the Audio485977 arrays under ID with ALL_TRACKS, so a reload can be checked for
	 * both the key and the repeat mode.
	 */
	static Playlist twoTracks(Context c) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(c);
		e.key = ID;
		e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return e.addTracks(c, R.array.Audio485977_track_files, R.array.Audio485977_track_titles,
				R.array.Audio485977_track_descriptions, R.array.Audio485977_track_types).build();
	}

	@Test
	public void saveThenLoadFreshGivesTheSameList() throws Exception {
		for (Class<? extends IntentService> m : MANAGERS) {
			Playlist p = twoTracks(app);
			shared(m, p);
			assertEquals(m.getName(), List.of("PLAYLIST_SAVED"), run(m, "SAVE", "FILENAME", "l.json"));
			assertEquals("SAVED", status(m));
			// A fresh list replaces the saved one before LOAD, so the loaded list is a new object
			// and matches compares content.
			shared(m, twoTracks(app));
			assertEquals(m.getName(), List.of("PLAYLIST_LOADED"),
					run(m, "LOAD", "FILENAME", "l.json", "MAX_AGE_MILLISECS", 86400000L));
			assertEquals("FRESH", status(m));
			Playlist loaded = shared(m, null);
			assertNotSame(p, loaded);
			assertTrue(m.getName(), loaded.matches(p));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(ID, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		}
	}

	@Test
	public void staleMissingOrCorruptFileIsNotLoaded() throws Exception {
		// old.json is a valid file, bad.json holds a truncated JSON object, and none.json is never
		// written.
		new Playlist.PlaylistFile(twoTracks(app)).write(app, "old.json");
		try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("{\"timestamp\":".getBytes());
		}
		// Sleeping 5 ms makes old.json older than the 2 ms maximum age used below, so it reads as
		// STALE.
		Thread.sleep(5);
		for (Class<? extends IntentService> m : MANAGERS) {
			String[][] cases = { { "old.json", "STALE" }, { "none.json", "NOT_FOUND" }, { "bad.json", "ERROR_LOADING" } };
			for (String[] c : cases) {
				assertEquals(m.getName(), List.of("PLAYLIST_NOT_LOADED"),
						run(m, "LOAD", "FILENAME", c[0], "MAX_AGE_MILLISECS", 2L));
				// The same status is sent in the broadcast and stored in preferences.
				assertEquals(m.getName() + c[0], c[1], got.get(0).getStringExtra(X + "STATUS"));
				assertEquals(c[1], status(m));
			}
		}
	}

	@Test
	public void expandParsesTheAssetListAndSaves() throws Exception {
		// A real AudioService is created so the test can check that EXPAND also hands the expanded
		// list to it.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		AudioService audio = service.get();
		for (Class<? extends IntentService> m : MANAGERS) {
			// An empty list under ID, held by both the service and the manager, for the manager to
			// expand.
			Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
			shell.key = ID;
			Playlist held = shell.build();
			audio.setPlaylist(held);
			shared(m, held);
			List<String> sent = run(m, "EXPAND", "FILENAME", "x.json", "SAVE_AFTER_EXPANDING", true,
					"FILES_RES_ID", R.array.Audio533853_track_files, "TITLES_RES_ID", R.array.Audio533853_track_titles,
					"DESCRIPTIONS_RES_ID", R.array.Audio533853_track_descriptions,
					"TRACK_TYPES_RES_ID", R.array.Audio533853_track_types);
			// With SAVE_AFTER_EXPANDING true, the expanded broadcast comes first and the saved one
			// second.
			assertEquals(m.getName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
			Playlist p = shared(m, null);
			assertSame(m.getName(), p, audio.getPlaylist());
			// The Audio533853 arrays give six rows: row 4 is an asset track read from a list, and
			// row 5 a live stream.
			assertEquals(6, p.size());
			assertEquals("Track 3", p.getItem(4).title);
			assertTrue(p.getItem(4).isAsset());
			assertEquals("http://localhost:8765/stream", p.getItem(5).uri);
			assertTrue(p.getItem(5).type.isLiveStream());
			// Reads x.json back to check that the saved file holds the expanded list.
			Playlist.PlaylistFile f = new Playlist.PlaylistFile();
			f.load(app, "x.json");
			assertTrue(f.toPlaylist(app).matches(p));
		}
		service.destroy();
	}

	@Test
	public void cancelStopsTheNextLoadOrExpand() throws Exception {
		new Playlist.PlaylistFile(twoTracks(app)).write(app, "c.json");
		for (Class<? extends IntentService> m : MANAGERS) {
			shared(m, twoTracks(app));
			for (String action : new String[] { "LOAD", "EXPAND" }) {
				Intent job = new Intent(prefix(m) + "action." + action).putExtra(X + "FILENAME", "c.json");
				IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(m, job).create();
				// CANCEL goes through onStartCommand before handleIntent runs the queued job, as
				// if it arrived while the job was waiting.
				c.get().onStartCommand(new Intent(prefix(m) + "action.CANCEL"), 0, 1);
				got.clear();
				c.handleIntent();
				shadowOf(Looper.getMainLooper()).idle();
				// Exactly one ERROR broadcast is sent, and the status becomes CANCELLED_LOADING or
				// CANCELLED_EXPANDING.
				assertEquals(m.getName() + action, 1, got.size());
				assertTrue(got.get(0).getAction().endsWith("ERROR"));
				assertEquals("CANCELLED_" + action + "ING", status(m));
			}
		}
	}
}
