/*
 * Starts SetRingtoneService the way the screens do, with an item, a folder and a ringtone type as
 * extras, and records how each run ends. The receiver registered in setUp keeps the last segment
 * of every local broadcast action. run() handles the intent synchronously, then idles the main
 * looper so that queued broadcasts reach that receiver. The tests then read the type's default
 * ringtone URI back through the content resolver and check its size, its type flag and its title,
 * or check that nothing was set after a failure.
 */
package com.MivaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.MivaRia.host.StreamHost;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the screens start it: item, folder and type, no action. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Serves both as the folder extra and as the asset path prefix that the asset test reads its
     * expected length from.
     */
    private static final String FOLDER = "Audio485977/playlist_1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in the order they were received; run() returns the newest one.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("com.MivaRia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.MivaRia.SetRingtoneService.ERROR");
        // An intent matches only if every category it carries is in the filter, so this lets a
        // broadcast tagged with CATEGORY_DEFAULT through; one with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps what follows the last dot, so
                // "com.MivaRia.SetRingtoneService.RINGTONE_SET" is recorded as "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private String run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.MivaRia.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.MivaRia.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so it has finished before the
        // looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // receiver would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // If the service sent no broadcast, this throws IndexOutOfBoundsException and the test
        // fails.
        return results.get(results.size() - 1);
    }

    /** Bytes of the default sound of the type, read through MediaStore. */
    private long defaultSize(int type) throws Exception {
        // Reads the content that the type's default now points at; the expected values come from
        // the source file's length.
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void assetBecomesTheDefaultForEachType() throws Exception {
        AudioItem item = new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.ASSET);
        long size = app.getAssets().openFd(FOLDER + "/track1.wav").getLength();
        // Parallel arrays: index i pairs a type with the MediaStore flag column that should be 1
        // for it.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", run(item, types[i]));
            assertEquals(size, defaultSize(types[i]));
            try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                    new String[] { flags[i], MediaStore.MediaColumns.TITLE }, null, null, null)) {
                // On an empty cursor, moveToFirst returns false and the check fails before any
                // column is read.
                assertTrue(c.moveToFirst() && c.getInt(0) == 1 && "Track 1".equals(c.getString(1)));
            }
        }
    }

    @Test
    public void remoteTrackIsDownloadedFromItsHost() throws Exception {
        // Starts the shared host on port 8765 and serving stubs/www, so the URL below finds
        // remote.wav.
        StreamHost.shared();
        AudioItem item = new AudioItem("http://localhost:8765/remote.wav", "Remote", "", AudioItem.TrackType.REMOTE);
        assertEquals("RINGTONE_SET", run(item, RingtoneManager.TYPE_NOTIFICATION));
        // The expected size is that file's length on disk, relative to the working directory.
        assertEquals(new File("stubs/www/remote.wav").length(), defaultSize(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamAndMissingFileFail() {
        AudioItem live = new AudioItem("http://localhost:8765/stream", "Live", "", AudioItem.TrackType.STREAM);
        assertEquals("ERROR", run(live, RingtoneManager.TYPE_ALARM));
        AudioItem missing = new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET);
        assertEquals("ERROR", run(missing, RingtoneManager.TYPE_RINGTONE));
        // After both failures, the ringtone default is still unset, so the missing-asset run wrote
        // nothing to it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
