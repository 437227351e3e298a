/*
 * Calls Audio72334's fetch callback classes directly and checks which text views of the latest
 * dialog are visible and what they say. The tests cover a stream status, file tags, the fallback
 * without a fetch result, and the error toast.
 */
package com.MivaRia;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio72334's callback classes, as a track info fetch ends, fill and show its dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class Audio72334Test {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly set up activity.
     */
    final Audio72334 activity = Robolectric.buildActivity(Audio72334.class).setup().get();
    final AudioItem item = new AudioItem("http://localhost:8765/stream", "Live", "About it",
            AudioItem.TrackType.STREAM);

    String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        // A view that is not visible reads as null, so assertNull means the view is hidden, not
        // that it is empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void streamResultShowsItsStatus() {
        new Audio72334_FetchListener(activity, item).onStreamInfoFetched(new FetchResult("Song, live", 3, 1, 5,
                40, 2, 128));
        // The stream's song title follows the item title after a blank line.
        assertEquals("Live\n\nSong, live", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Max listeners: 40\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("About it", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void tagsShowTitleArtistAlbumAndYear() {
        // The tag title is passed in, but the dialog shows the item's own title.
        new Audio72334_TrackInfoListener(activity, item).onTrackInfoFetched("Tag title", "Album", "Artist", "1999");
        assertEquals("Live", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void fallbackShowsTitleAndDescriptionOnly() {
        // Values left from an earlier track are set first, so the test shows that the fallback
        // hides them.
        activity.trackInfoArtist = activity.trackInfoYear = "from an earlier track";
        new Audio72334_ShowTrackInfoTask(activity, item).run();
        assertEquals("Live", shown(R.id.title_text));
        assertEquals("About it", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void errorShowsItsToast() {
        new Audio72334_TrackInfoErrorTask(activity).run();
        // The toast appears only once queued main-thread work has run.
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
