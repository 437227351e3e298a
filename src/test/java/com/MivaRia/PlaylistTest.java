/*
 * Checks Playlist on its own. rows builds n rows named t0.wav upward with chosen repeat and
 * shuffle modes, and the order tests walk next and previous through them, with -1 meaning no
 * current track. Other tests expand playlist-type entries against the shared stream host and
 * round-trip a list through PlaylistFile.
 */
package com.MivaRia;

import static org.junit.Assert.*;

import android.app.Application;

import com.MivaRia.Playlist.AdvanceReason;
import com.MivaRia.Playlist.RepeatMode;
import com.MivaRia.Playlist.ShuffleMode;
import com.MivaRia.host.StreamHost;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the playlist: play order by repeat and shuffle mode, list parsing, the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();

	static Playlist rows(int n, RepeatMode repeat, ShuffleMode shuffle) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++)
			files[i] = "t" + i + ".wav";
		// Titles, descriptions and types are passed as null, so only the file names fill the rows.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
		e.repeatMode = repeat;
		e.shuffleMode = shuffle;
		return e.addTracks(files, null, null, null).build();
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode() {
		Playlist p = rows(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		// Three rows under OFF: previous with no current track goes to row 2, completing the last
		// row gives -1, and a manual next then previous ends on row 0.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.next(AdvanceReason.COMPLETED);
		assertEquals(-1, p.getCurrentIndex());
		p.next(AdvanceReason.MANUAL);
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and completing 2 goes to 0.
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.next(AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		// ONE_TRACK repeats only on completion; a manual next still moves from 0 to 1.
		p.repeatMode = RepeatMode.ONE_TRACK;
		p.next(AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.next(AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryRowOnceFromTheCurrentOne() {
		Playlist p = rows(20, RepeatMode.OFF, ShuffleMode.SHUFFLE);
		// Shuffling after setting index 7 makes 7 the first row of the order, so 20 completions
		// visit each row once and then reach -1.
		p.setCurrentIndex(7);
		p.shuffle();
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			assertTrue(seen.add(p.getCurrentIndex()));
			p.next(AdvanceReason.COMPLETED);
		}
		assertEquals(-1, p.getCurrentIndex());
		// previous from -1 lands on the last row of the shuffled order; under ALL_TRACKS a
		// completion wraps to 7, and previous goes back to that last row.
		p.previous();
		int last = p.getCurrentIndex();
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.next(AdvanceReason.COMPLETED);
		assertEquals(7, p.getCurrentIndex());
		p.previous();
		assertEquals(last, p.getCurrentIndex());
		// Shuffling changes only the play order; row 7 still holds t7.wav.
		assertEquals("t7.wav", p.getItem(7).uri);

		Playlist q = rows(20, RepeatMode.OFF, ShuffleMode.SHUFFLE);
		// Two separately shuffled 20-row lists are expected to differ; once both are SEQUENTIAL
		// they compare equal.
		assertFalse(q.hasSameOrder(p));
		assertTrue(p.hasSameOrder(p));
		p.shuffleMode = q.shuffleMode = ShuffleMode.SEQUENTIAL;
		assertTrue(q.hasSameOrder(p));
	}

	@Test
	public void plsAssetAndHttpM3uListsExpandIntoTracks() {
		// Lists under localhost:8765 are read from the stream host, so it is obtained before
		// expanding.
		StreamHost.shared();
		// The Audio72331 arrays contain a playlist-type entry and the Audio485977 arrays do not.
		assertTrue(Playlist.isExpandable(app, R.array.Audio72331_track_types, R.array.Audio72331_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio485977_track_types, R.array.Audio485977_track_files));
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio72331/playlist_2", "n");
		Playlist p = e.addTracks(new String[] { "list.pls", "http://localhost:8765/list.m3u", "missing.m3u" },
				new String[] { "A", "B", "C" }, new String[] { "d1", "d2", "d3" },
				new String[] { "playlist", "playlist", "playlist" }).build();
		// Three list entries expand to four rows; row 2 keeps the description d2 of the http list
		// it came from.
		assertEquals(4, p.size());
		String[][] want = { { "track3.wav", "Track 3", "ASSET" }, { "http://localhost:8765/stream", "Radio", "STREAM" },
				{ "http://localhost:8765/remote.wav", "Remote", "REMOTE" }, { "http://localhost:8765/stream", "Radio", "STREAM" } };
		for (int i = 0; i < 4; i++) {
			assertEquals(want[i][0], p.getItem(i).uri);
			assertEquals(want[i][1], p.getItem(i).title);
			assertEquals(want[i][2], p.getItem(i).type.name());
		}
		assertEquals("d2", p.getItem(2).description);
		assertTrue(p.getItem(2).isDownloadable());
	}

	@Test
	public void expansionWithNoReadableListOrCancelledGivesNoList() {
		String[] lists = { "http://localhost:8765/none.m3u" };
		StreamHost.shared();
		// A single list that cannot be read gives null, not an empty list.
		assertNull(new Playlist.PlaylistExpander("Audio72331/playlist_2", "n").addTracks(lists, null, null, null).build());
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio72331/playlist_2", "n");
		// Cancelling before addTracks also makes build return null.
		e.cancel();
		assertNull(e.addTracks(new String[] { "list.pls" }, null, null, null).build());
	}

	@Test
	public void fileKeepsEveryField() throws Exception {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
		e.key = "Audio533853/playlist_7";
		// The language, shuffle mode, key (read back as folder), row 4's PLAYLIST type, an artist
		// set after build and row 3's live-stream type must all survive write and load.
		e.language = "el";
		e.shuffleMode = ShuffleMode.SHUFFLE;
		Playlist p = e.addTracks(app, R.array.Audio533853_track_files, R.array.Audio533853_track_titles,
				R.array.Audio533853_track_descriptions, R.array.Audio533853_track_types).build();
		p.getItem(4).artist = "Someone";
		new Playlist.PlaylistFile(p).write(app, "p.json");
		Playlist.PlaylistFile f = new Playlist.PlaylistFile();
		f.load(app, "p.json");
		Playlist q = f.toPlaylist(app);
		assertTrue(q.matches(p));
		assertEquals("el", q.language);
		assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals("Audio533853/playlist_7", q.folder);
		assertEquals(AudioItem.TrackType.PLAYLIST, q.getItem(4).type);
		assertEquals("Someone", q.getItem(4).artist);
		assertTrue(q.getItem(3).type.isLiveStream());
	}
}
