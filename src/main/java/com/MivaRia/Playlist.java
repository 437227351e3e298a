/*
 * Holds tracks in row order, a cursor, and, in shuffle mode, a permutation of rows that previous
 * and next walk; rows never move, so indices and uri keys stay stable across shuffles.
 * PlaylistExpander collects items, either straight from resource arrays or by reading .m3u and
 * .pls lists on a worker thread, and build copies its settings, METADATA fields and items into a
 * new Playlist. PlaylistFile converts to and from JSON, copying METADATA by reflection. The static
 * appContext links the resource path to expansion, which needs it to open assets.
 */
package com.MivaRia;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a cursor (the current row), a play order (sequential or shuffled) and
 * repeat mode. Built by PlaylistExpander, saved and loaded by PlaylistFile.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC is the only mode, but it is still written to JSON and parsed back by name.
	 */
	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a user action; COMPLETED is the end of a track (it replays with ONE_TRACK). */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Pass-through metadata, the same String fields in Playlist and PlaylistExpander. */
	static final String[] METADATA = { "title", "description", "author", "coverImage", "source",
			"category", "dataLocation", "fealtyCode", "versionLabel", "commonsRoot", "audioUrlPrefix",
			"localRoot", "downloadRoot", "baseUrl", "basePath", "mediaType", "language", "version",
			"files", "tracks", "directory" };

	/**
	 * Identity for isSameList and matches, and saved to JSON.
	 */
	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/**
	 * toJson does not write this field, so a loaded list always starts as Stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * These fields must match METADATA one for one and stay public String fields, because getField
	 * looks them up by name; a missing one throws IllegalStateException.
	 */
	public String title, description, author, coverImage, source, category, dataLocation,
			fealtyCode, versionLabel, commonsRoot, audioUrlPrefix, localRoot, downloadRoot, baseUrl,
			basePath, mediaType, language, version, files, tracks, directory;

	/**
	 * Rows in order. This list is filled only by build and fromJson.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * A value of -1 means no track is current.
	 */
	private int currentIndex = -1;
	/** Shuffled play order (row indices); drawn on demand while shuffleMode is SHUFFLE. */
	private int[] order;
	private static final Random RANDOM = new Random();

	/**
	 * Application context for the manager's expander, which is made without one: the screen that
	 * built the shell it expands stored it through isExpandable and the Context constructor.
	 */
	private static volatile Context appContext;

	/** True when any entry is a playlist entry (type "playlist", or an .m3u/.m3u8/.pls file). */
	public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
		// Only the application context is kept, since it outlives any screen that passes its own
		// context.
		appContext = c.getApplicationContext();
		String[] types = c.getResources().getStringArray(trackTypesResId);
		String[] files = c.getResources().getStringArray(trackFilesResId);
		// at pads the shorter array with "", so the longer of the two arrays decides how many rows
		// are checked.
		for (int i = 0; i < Math.max(types.length, files.length); i++)
			if (isListEntry(at(types, i), at(files, i)))
				return true;
		return false;
	}

	static boolean isListEntry(String type, String file) {
		// Lower-cased with Locale.US so ".M3U" matches as well. The file must not be null, and at
		// never returns null.
		String f = file.toLowerCase(Locale.US);
		return AudioItem.TrackType.of(type, file) == AudioItem.TrackType.PLAYLIST
				|| f.endsWith(".m3u") || f.endsWith(".m3u8") || f.endsWith(".pls");
	}

	/** Path of an asset track: the file in the list's folder, or the file alone without a folder. */
	static String assetPath(String folder, String file) {
		// Example: folder "jazz" and file "a.mp3" give "jazz/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder == null || folder.isEmpty() ? file : folder + "/" + file;
	}

	static String at(String[] a, int i) {
		// Gives "" for a null array, an index past the end or a null element, so callers never
		// receive null.
		return a != null && i < a.length && a[i] != null ? a[i] : "";
	}

	public boolean isSameList(Playlist other) {
		// Lists without an id never count as the same, not even compared with themselves.
		return other != null && id != null && id.equals(other.id);
	}

	/** Same id, the same current row and the same items in the same row order. */
	public boolean matches(Object other) {
		if (!(other instanceof Playlist) || !isSameList((Playlist) other))
			return false;
		Playlist p = (Playlist) other;
		if (p.size() != size() || p.currentIndex != currentIndex)
			return false;
		for (int i = 0; i < size(); i++)
			if (!AudioItem.areSame(getItem(i), p.getItem(i)))
				return false;
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the row sequences. In SHUFFLE mode, playOrder may draw a new order as a side
		// effect, on either list.
		return other == this || (other != null && Arrays.equals(playOrder(), other.playOrder()));
	}

	/** Draws a new play order that starts with the current row; rows keep their indices. */
	public void shuffle() {
		int[] o = sequence();
		// Fisher–Yates: each position i swaps with a random position j in 0..i, so every
		// permutation is equally likely.
		for (int i = o.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int t = o[i]; o[i] = o[j]; o[j] = t;
		}
		// Moves the current row to the front by swapping it with whatever the draw put first.
		// Example: [2,0,1] with current row 1 becomes [1,0,2]. With no valid current row, the
		// order stays as drawn.
		for (int i = 0; isValidIndex(currentIndex) && i < o.length; i++)
			if (o[i] == currentIndex) {
				o[i] = o[0];
				o[0] = currentIndex;
			}
		order = o;
	}

	/**
	 * Identity order 0..size-1, used when not shuffling and as the starting point of a shuffle.
	 */
	private int[] sequence() {
		int[] o = new int[size()];
		for (int i = 0; i < o.length; i++)
			o[i] = i;
		return o;
	}

	private int[] playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return sequence();
		// An order of the wrong length is drawn again, which also moves the current row to its
		// front.
		if (order == null || order.length != size())
			shuffle();
		return order;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	public AudioItem getItem(int i) {
		// Out-of-range indices, including -1, give null instead of throwing.
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		// Any int is stored unchecked. An invalid value behaves like no current row: next then
		// goes to the first row in play order, and previous to the last.
		currentIndex = i;
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		// Matches with AudioItem.areSame; the first match wins when there are duplicates.
		for (int i = 0; i < size(); i++)
			if (AudioItem.areSame(items.get(i), item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri never matches; the first row with an equal uri is returned.
		for (int i = 0; i < size(); i++)
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	/** Cache key of row i: its uri. */
	public String getItemKey(int i) {
		return isValidIndex(i) ? items.get(i).uri : null;
	}

	/** One step back in play order; from the first track it wraps with ALL_TRACKS, else stays. */
	public void previous() {
		int[] o = playOrder();
		if (o.length == 0) {
			currentIndex = -1;
			return;
		}
		int pos = positionOf(o, currentIndex);
		// Example with order [0,1,2]: from row 0, repeat OFF stays at 0 and ALL_TRACKS goes to 2;
		// with no current row, previous goes to 2.
		if (pos > 0)
			currentIndex = o[pos - 1];
		else if (pos < 0 || repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = o[o.length - 1];
		else
			currentIndex = o[0];
	}

	/**
	 * One step forward in play order. A track that ends with ONE_TRACK stays current; past the
	 * last track ALL_TRACKS wraps, otherwise no track is current (-1).
	 */
	public void next(AdvanceReason reason) {
		// Only a completed track repeats under ONE_TRACK. A manual step moves on as usual, and
		// with no current row playback starts at the first track.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex))
			return;
		int[] o = playOrder();
		int pos = positionOf(o, currentIndex);
		// Example with order [2,0,1]: from row 0, next is 1; from row 1, next is -1, or 2 with
		// ALL_TRACKS.
		if (o.length == 0)
			currentIndex = -1;
		else if (pos < 0)
			currentIndex = o[0];
		else if (pos + 1 < o.length)
			currentIndex = o[pos + 1];
		else
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? o[0] : -1;
	}

	/**
	 * Position of row in the order, or -1 when it is absent.
	 */
	private static int positionOf(int[] o, int row) {
		for (int i = 0; i < o.length; i++)
			if (o[i] == row)
				return i;
		return -1;
	}

	/** The METADATA field f of a Playlist or PlaylistExpander, which both declare them. */
	private static Object getMetadata(Object o, String f) {
		try {
			// Reads a public field of the runtime class. The same lookup by name serves both
			// Playlist and PlaylistExpander, because each declares every METADATA field.
			return o.getClass().getField(f).get(o);
		} catch (ReflectiveOperationException e) {
			// Wrapping in an unchecked exception means a METADATA name missing from either class
			// fails at the first copy.
			throw new IllegalStateException(e);
		}
	}

	private static void setMetadata(Object o, String f, Object value) {
		try {
			// A value of the wrong type makes Field.set throw IllegalArgumentException, which is
			// not caught here.
			o.getClass().getField(f).set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activities' builder (made with a Context) and the managers' expander (id, name). */
	public static class PlaylistExpander {
		/**
		 * PENDING until addTracks with string arrays starts, RUNNING while it runs, and DONE
		 * afterwards, even if it threw or was cancelled.
		 */
		private enum Phase { PENDING, RUNNING, DONE }

		/**
		 * When set, replaces the constructor id, both as the built list's id and in the folder
		 * fallback.
		 */
		public String key;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String folder;
		public String title, description, author, coverImage, source, category, dataLocation,
				fealtyCode, versionLabel, commonsRoot, audioUrlPrefix, localRoot, downloadRoot, baseUrl,
				basePath, mediaType, language, version, files, tracks, directory;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a caller on another thread sees the worker's progress, and the worker sees
		 * cancel, without locking.
		 */
		private volatile Phase phase = Phase.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			this(null, null);
			// Stores the application context so a later expander made with (id, name), which has
			// no context, can open assets.
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Appends one item per file from the four arrays, without expanding list entries. */
		public PlaylistExpander addTracks(Context c, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			String[] f = c.getResources().getStringArray(filesResId);
			String[] t = c.getResources().getStringArray(titlesResId);
			String[] d = c.getResources().getStringArray(descriptionsResId);
			String[] y = c.getResources().getStringArray(trackTypesResId);
			// The files array sets the row count, and shorter arrays give "" for missing rows.
			// This overload leaves phase PENDING, so build on it never returns null.
			for (int i = 0; i < f.length; i++)
				items.add(new AudioItem(f[i], at(t, i), at(d, i), AudioItem.TrackType.of(at(y, i), f[i])));
			return this;
		}

		/**
		 * Appends the tracks, replacing each playlist entry (.m3u/.pls, by URL or asset path) by
		 * the tracks it names. Runs on a worker thread; stops when cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Set before the loop so isRunning is true while the worker is busy; the finally makes
			// DONE stick even if an entry throws.
			phase = Phase.RUNNING;
			try {
				// A cancel stops the loop between entries, and the items gathered so far are kept.
				for (int i = 0; files != null && i < files.length && !cancelled; i++) {
					String file = at(files, i);
					if (isListEntry(at(trackTypes, i), file))
						expandList(file, at(titles, i), at(descriptions, i));
					else
						items.add(new AudioItem(file, at(titles, i), at(descriptions, i),
								AudioItem.TrackType.of(at(trackTypes, i), file)));
				}
			} finally {
				phase = Phase.DONE;
			}
			return this;
		}

		/**
		 * Folder for asset lists: the explicit folder, else key, else the constructor id. It may
		 * be null, which assetPath treats as no folder.
		 */
		private String folder() {
			if (folder != null && folder.length() > 0)
				return folder;
			return key != null ? key : id;
		}

		/** A list that cannot be read is skipped. */
		private void expandList(String file, String entryTitle, String entryDescription) {
			// An http entry is fetched by URL, and anything else is opened as an asset under
			// folder(). Assets need appContext to be set already.
			boolean http = AudioItem.isHttp(file);
			List<String> lines;
			try {
				lines = readLines(http ? new URL(file).openStream()
						: appContext.getAssets().open(assetPath(folder(), file)));
			} catch (IOException e) {
				Log.w("Playlist", "list skipped: " + file, e);
				return;
			}
			for (String[] entry : parseList(lines)) {
				if (cancelled)
					return;
				String uri = resolve(file, entry[0], http);
				// Non-http uris become ASSET. http entries with no length, or with -1, which M3U
				// and PLS use for an unknown length, become STREAM; all others become REMOTE.
				AudioItem.TrackType type = !AudioItem.isHttp(uri) ? AudioItem.TrackType.ASSET
						: entry[2] == null || entry[2].trim().equals("-1")
						? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
				// A title from the list itself wins; otherwise the title given for the list entry
				// is used.
				String t = entry[1] != null && entry[1].length() > 0 ? entry[1] : entryTitle;
				AudioItem item = new AudioItem(uri, t, entryDescription, type);
				item.artist = entry[3];
				items.add(item);
			}
		}

		/**
		 * For a non-http list, example: list "lists/a.m3u" with entry "b.mp3" gives "lists/b.mp3",
		 * "/b.mp3" gives "b.mp3", and a full http entry is kept as is.
		 */
		private static String resolve(String listUri, String entry, boolean http) {
			try {
				if (http)
					return new URL(new URL(listUri), entry).toString();
			} catch (IOException e) {
				return entry;
			}
			if (AudioItem.isHttp(entry))
				return entry;
			if (entry.startsWith("/"))
				return entry.substring(1);
			return listUri.substring(0, listUri.lastIndexOf('/') + 1) + entry;
		}

		/**
		 * Every line is trimmed, so parseList can test headers and prefixes without worrying about
		 * surrounding spaces.
		 */
		private List<String> readLines(InputStream in) throws IOException {
			List<String> lines = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; ) {
					// Throwing aborts the read; expandList catches the exception as an IOException
					// and skips the list.
					if (cancelled)
						throw new InterruptedIOException("cancelled");
					lines.add(line.trim());
				}
			}
			return lines;
		}

		/** Entries as {uri, title, length, artist}; null for what the list does not say. */
		static List<String[]> parseList(List<String> lines) {
			List<String[]> out = new ArrayList<>();
			boolean pls = false;
			for (String l : lines)
				if (!l.isEmpty()) {
					// The first non-empty line decides the format: "[playlist]" in any letter case
					// means PLS, and anything else is read as M3U.
					pls = l.equalsIgnoreCase("[playlist]");
					break;
				}
			if (pls) {
				// Keyed by entry number, so File2 and Title2 fill the same row, and rows come out
				// in numeric order whatever order the lines are in.
				TreeMap<Integer, String[]> byNumber = new TreeMap<>();
				for (String l : lines) {
					String lower = l.toLowerCase(Locale.US);
					int eq = l.indexOf('=');
					// The key prefix picks the slot: File is 0, Title 1, Length 2. Other keys such
					// as NumberOfEntries or Version are skipped. Example: "File3=x.mp3" puts
					// "x.mp3" in slot 0 of row 3.
					int field = lower.startsWith("file") ? 0 : lower.startsWith("title") ? 1
							: lower.startsWith("length") ? 2 : -1;
					if (field < 0 || eq < 0)
						continue;
					try {
						// The text between the prefix and '=' must be an integer; a key such as
						// "Files=..." throws NumberFormatException and is ignored.
						int n = Integer.parseInt(l.substring(field == 0 ? 4 : field == 1 ? 5 : 6, eq).trim());
						if (!byNumber.containsKey(n))
							byNumber.put(n, new String[4]);
						byNumber.get(n)[field] = l.substring(eq + 1).trim();
					} catch (NumberFormatException e) {
						// not a numbered key
					}
				}
				// Rows that have only a title or a length, or an empty File value, produce no
				// entry.
				for (String[] e : byNumber.values())
					if (e[0] != null && !e[0].isEmpty())
						out.add(e);
				return out;
			}
			String[] info = null;
			for (String l : lines) {
				// The length is the first token after the colon, so attributes after it are
				// dropped. The text after the first comma is split at the first " - ". Example:
				// "#EXTINF:120,Band - Song" gives length "120", artist "Band" and title "Song".
				if (l.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
					int comma = l.indexOf(',');
					String len = (comma < 0 ? l.substring(8) : l.substring(8, comma)).trim().split("\\s")[0];
					String t = comma < 0 ? null : l.substring(comma + 1).trim();
					String artist = null;
					int dash = t == null ? -1 : t.indexOf(" - ");
					if (dash > 0) {
						artist = t.substring(0, dash).trim();
						t = t.substring(dash + 3).trim();
					}
					// The info waits for the next uri line; a second #EXTINF before any uri
					// replaces it.
					info = new String[] { null, t, len.isEmpty() ? null : len, artist };
				} else if (!l.isEmpty() && !l.startsWith("#")) {
					String[] e = info != null ? info : new String[4];
					e[0] = l;
					out.add(e);
					info = null;
				}
			}
			return out;
		}

		/**
		 * The list with the key (or constructor id) as its id and folder. Null only when an
		 * expansion yielded no track; without any tracks it is the empty shell for the manager.
		 */
		public Playlist build() {
			// Only an expansion that has started and gathered no items returns null. The Context
			// path never leaves PENDING, so it always builds a list, possibly empty.
			if (!isPending() && items.isEmpty())
				return null;
			Playlist p = new Playlist();
			p.id = key != null ? key : id;
			p.folder = folder();
			p.name = name;
			p.expandMode = expandMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.ownerClassName = ownerClassName;
			// Copies each METADATA field by name from this expander onto the list.
			for (String f : METADATA)
				setMetadata(p, f, getMetadata(this, f));
			// The list gets its own row list, but it shares the AudioItem objects with the
			// expander.
			p.items.addAll(items);
			return p;
		}

		public boolean isPending() {
			return phase == Phase.PENDING;
		}

		public boolean isRunning() {
			return phase == Phase.RUNNING;
		}

		public void cancel() {
			// Takes effect at the next check in addTracks, expandList or readLines; an entry
			// already being added is finished first.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/** Loads and saves a list as JSON in the app's private files. */
	public static class PlaylistFile {
		public enum LoaderState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread; the worker then leaves it so. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** Save time of the loaded file, ms since the epoch. */
		public long timestamp;
		/**
		 * Set by the constructor or by load. write serializes it, and toPlaylist returns it.
		 */
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist p) {
			playlist = p;
		}

		/**
		 * Throws FileNotFoundException when the file is absent and IOException when it cannot be
		 * read; content that is not a saved list ends in hasFailed().
		 */
		public void load(Context c, String filename) throws IOException {
			state = LoaderState.LOADING;
			Playlist loaded = null;
			try (InputStream in = c.openFileInput(filename)) {
				StringBuilder text = new StringBuilder();
				byte[] buf = new byte[8192];
				// Checks for cancel after each chunk. On a cancel it returns early, and the
				// finally then leaves playlist null and state CANCELLED.
				for (int n; (n = in.read(buf)) > 0; ) {
					if (isCancelled())
						return;
					text.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
				try {
					JSONObject o = new JSONObject(text.toString());
					timestamp = o.getLong("timestamp");
					loaded = fromJson(o);
				} catch (JSONException | IllegalArgumentException e) {
					loaded = null;
				}
			} finally {
				// Runs even when reading throws, so playlist is cleared and state becomes FAILED
				// before the exception reaches the caller. Only a state still LOADING is changed,
				// which keeps CANCELLED.
				playlist = loaded;
				if (isLoading())
					state = loaded != null ? LoaderState.IDLE : LoaderState.FAILED;
			}
		}

		/**
		 * Returns the held list itself, which is null after a failed or cancelled load; the
		 * context is not used.
		 */
		public Playlist toPlaylist(Context c) {
			return playlist;
		}

		/** Writes the list and the current time. */
		public void write(Context c, String filename) throws IOException {
			// No cancel check happens during the write. Only a state still SAVING returns to IDLE,
			// so a CANCELLED set meanwhile stays.
			state = LoaderState.SAVING;
			try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// playlist must be set, through the constructor or a successful load, because
				// toJson reads its fields directly.
				out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// JSONException is wrapped so callers handle only one checked exception type.
				throw new IOException(e);
			} finally {
				if (isSaving())
					state = LoaderState.IDLE;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		static JSONObject toJson(Playlist p, long time) throws JSONException {
			JSONObject o = new JSONObject();
			// The caller supplies the time, so write can stamp the moment of saving; load reads it
			// back into timestamp.
			o.put("timestamp", time);
			// JSONObject.put with a null value removes the key, so null fields are simply absent,
			// and str reads them back as null.
			o.put("id", p.id).put("name", p.name).put("folder", p.folder).put("ownerClassName", p.ownerClassName);
			o.put("expandMode", p.expandMode.name()).put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name());
			JSONObject meta = new JSONObject();
			for (String f : METADATA)
				meta.put(f, getMetadata(p, f));
			o.put("metadata", meta);
			JSONArray a = new JSONArray();
			// The item type is saved by its typeName, and fromJson reads it back with TrackType.of
			// together with the uri.
			for (AudioItem i : p.items)
				a.put(new JSONObject().put("uri", i.uri).put("title", i.title).put("description", i.description)
						.put("type", i.type.typeName()).put("artist", i.artist).put("album", i.album).put("year", i.year));
			o.put("items", a);
			return o;
		}

		static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			p.id = str(o, "id");
			p.name = str(o, "name");
			p.folder = str(o, "folder");
			p.ownerClassName = str(o, "ownerClassName");
			// Enum names must match exactly. valueOf throws IllegalArgumentException on any other
			// text, and load turns that into FAILED.
			p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			JSONObject meta = o.getJSONObject("metadata");
			for (String f : METADATA)
				setMetadata(p, f, str(meta, f));
			JSONArray a = o.getJSONArray("items");
			for (int n = 0; n < a.length(); n++) {
				JSONObject j = a.getJSONObject(n);
				// uri is required for every item; all other item fields may be absent.
				String uri = j.getString("uri");
				AudioItem i = new AudioItem(uri, str(j, "title"), str(j, "description"),
						AudioItem.TrackType.of(str(j, "type"), uri));
				i.artist = str(j, "artist");
				i.album = str(j, "album");
				i.year = str(j, "year");
				p.items.add(i);
			}
			// Neither the cursor nor the shuffle order is saved, so a loaded list has no current
			// row and draws a fresh order when it needs one.
			return p;
		}

		private static String str(JSONObject o, String key) {
			// Absent keys and JSON null both give null; any other value comes back as its string
			// form, so a number becomes its digits.
			return o.isNull(key) ? null : o.optString(key);
		}
	}
}
