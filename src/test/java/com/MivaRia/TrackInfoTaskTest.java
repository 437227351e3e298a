/*
 * Checks the failure results of the info tasks. run() executes a task, waits for its background
 * work, then idles the main looper so that whatever was posted there runs. It asserts that the
 * listener was called exactly once and returns what it was given. The stream task must give the
 * shared FetchResult.empty() both when no host answers and when the page does not parse. The tag
 * task must report four nulls both for an untagged file and for a source that throws.
 */
package com.MivaRia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The info tasks' error paths: a status page that is down or does not parse, tags that are missing or unreadable. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    final List<Object> calls = new ArrayList<>();
    final StreamInfoListener streamListener = calls::add;
    /**
     * The four tag values are wrapped in a list so that a result of all nulls can be compared with
     * equals.
     */
    final TrackInfoListener tagListener = (t, al, ar, y) -> calls.add(Arrays.asList(t, al, ar, y));

    @SafeVarargs
    final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // This waits at most 20 seconds; a task that hangs fails with a TimeoutException rather
        // than blocking the build.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one listener call per run; for this reason calls is cleared before a second run
        // in the same test.
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void hostDownOrPageThatDoesNotParseGivesTheEmptyResult() throws Exception {
        // Nothing listens on port 1, so the connection fails; assertSame requires the very same
        // empty instance, not an equal one.
        assertSame(FetchResult.empty(), run(new StreamInfoTask(streamListener), "http://localhost:1/"));
        // Port 0 lets the system choose a free port, which is then read back below.
        HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
        other.createContext("/", x -> {
            // This page has seven comma-separated fields like the host's status page, but the
            // third field, where that page puts a number, is "x".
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
            // The server is stopped even when an assertion fails, which frees its port.
            other.stop(0);
        }
    }

    @Test
    public void fileWithNoTagsOrThatCannotBeReadGivesNulls() throws Exception {
        assertEquals(Arrays.asList(null, null, null, null),
                run(new RemoteInfoTask(tagListener), "/sdcard/untagged.wav"));
        String broken = "http://localhost:8765/broken.wav";
        // The shadow makes setting this data source throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException());
        calls.clear();
        assertEquals(Arrays.asList(null, null, null, null),
                run(new RemoteInfoTask(tagListener), broken));
    }
}
