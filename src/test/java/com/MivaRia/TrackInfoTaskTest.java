package com.MivaRia;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.MivaRia.host.StreamHost;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The info tasks against the stand-in host and the retriever's tags; each calls back once. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    final List<Object> calls = new ArrayList<>();
    final StreamInfoListener streamListener = calls::add;
    final TrackInfoListener tagListener = (t, al, ar, y) -> calls.add(Arrays.asList(t, al, ar, y));

    @SafeVarargs
    final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void streamStatusComesFromTheHostsPage() throws Exception {
        StreamHost host = StreamHost.shared();
        host.setTitle("Song, with, commas & more");
        host.setMaxListeners(50);
        host.setBitrate(96);
        try (InputStream listening = new URL("http://localhost:8765/stream").openStream()) {
            listening.read();
            FetchResult r = (FetchResult) run(new StreamInfoTask(streamListener),
                    "http://localhost:8765/stream");
            assertEquals("Song, with, commas & more", r.getSongTitle());
            assertEquals(1, r.online);
            assertEquals(1, r.currentListeners);
            assertEquals(1, r.uniqueListeners);
            assertTrue(r.peakListeners >= 1);
            assertEquals(50, r.maxListeners);
            assertEquals(96, r.bitrate);
        }
    }

    @Test
    public void hostDownOrPageThatDoesNotParseGivesTheEmptyResult() throws Exception {
        assertSame(FetchResult.empty(), run(new StreamInfoTask(streamListener), "http://localhost:1/"));
        HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
        other.createContext("/", x -> {
            byte[] page = "<html><body>1,1,x,32,1,128,Title</body></html>".getBytes();
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        other.start();
        try {
            calls.clear();
            assertSame(FetchResult.empty(), run(new StreamInfoTask(streamListener),
                    "http://localhost:" + other.getAddress().getPort() + "/stream"));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFile() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio485977/playlist_1/track1.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "One");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        assertEquals(Arrays.asList("One", "Album", null, "2001"),
                run(new AssetInfoTask(tagListener), afd));
        String remote = "http://localhost:8765/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Artist");
        calls.clear();
        assertEquals(Arrays.asList(null, null, "Artist", null),
                run(new RemoteInfoTask(tagListener), remote));
    }

    @Test
    public void fileWithNoTagsOrThatCannotBeReadGivesNulls() throws Exception {
        assertEquals(Arrays.asList(null, null, null, null),
                run(new RemoteInfoTask(tagListener), "/sdcard/untagged.wav"));
        String broken = "http://localhost:8765/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException());
        calls.clear();
        assertEquals(Arrays.asList(null, null, null, null),
                run(new RemoteInfoTask(tagListener), broken));
    }

    @Test
    public void cancelledTaskNeverCallsBack() throws Exception {
        AsyncTask<String, Void, FetchResult> task = new StreamInfoTask(streamListener)
                .execute("http://localhost:1/");
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
