/*
 * Runs AudioCacheService under Robolectric against a local StreamHost, driving it by start
 * commands and direct calls. Robolectric only records started services, so pump stands in for the
 * system: it idles the main looper and runs each recorded downloader, loader, saver or updater
 * intent until none remain. await and until repeat that with short sleeps so work on other threads
 * can progress. One local receiver captures broadcasts, which are checked by action and extras.
 */
package com.MivaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.MivaRia.host.StreamHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService as the screens drive it, with its helper services run from its started intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Base address of the local test server; its paths name the files the tests fetch.
     */
    private static final String HOST = "http://localhost:" + StreamHost.PORT + "/";
    private static final String REMOTE = HOST + "remote.wav";
    /**
     * Prefix of every extra name the service reads and writes.
     */
    private static final String X = "com.MivaRia.extra.";

    private Application app;
    /**
     * Filled by the recorder in arrival order; tests clear it between steps.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every service built here, destroyed in tearDown so none outlives its test.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private ServiceController<FileDownloader> downloader;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Makes sure the shared local server runs before any download is asked for.
        StreamHost.shared();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction("com.MivaRia.AudioCache.broadcast." + action);
        }
        // Adding the default category lets broadcasts that carry it match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Files named remote, including numbered copies such as remote-1.wav, are removed so the
        // next test fetches remote.wav afresh.
        File[] files = new File(AudioCacheMap.directory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("remote")) {
                files[i].delete();
            }
        }
    }

    private AudioCacheService newService() {
        // Only created, not started; tests feed it intents through onStartCommand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private void command(String action, String url) {
        Intent intent = new Intent("com.MivaRia.AudioCache.action." + action).putExtra(X + "FROM_URI", url);
        // Calls onStartCommand directly with flags 0 and start id 1, as a start would.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs queued main-thread work and every service started meanwhile, until none is left. */
    private void pump() {
        Intent started;
        do {
            // Idling first lets posted work start services before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns, so each intent is run once.
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                break;
            }
            String name = started.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // One FileDownloader is kept across intents so that a cancel reaches the download
                // it is running.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                    controllers.add(downloader);
                }
                downloader.get().onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Each IntentService is built for one intent, and its handler runs synchronously
                // on this thread.
                Robolectric.buildIntentService(AudioCacheLoader.class, started).create().handleIntent();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, started).create().handleIntent();
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, started).create().handleIntent();
            }
        } while (true);
    }

    private Intent await(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            pump();
            // Every broadcast since the last clear is searched, so an older one with the same
            // action also matches.
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals("com.MivaRia.AudioCache.broadcast." + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Unlike await, gives up silently; callers assert the condition afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(10);
        }
    }

    private void download(String url) throws InterruptedException {
        command("DOWNLOAD", url);
        await("DOWNLOADED");
        // Cleared so later awaits see only what the test does next.
        broadcasts.clear();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        command("DOWNLOAD", REMOTE);
        Intent downloaded = await("DOWNLOADED");

        // DOWNLOADING must be the first broadcast, sent before the DOWNLOADED that await found.
        assertEquals("com.MivaRia.AudioCache.broadcast.DOWNLOADING", broadcasts.get(0).getAction());
        File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(32044, file.length());
        assertTrue(service.isItemCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(REMOTE).state);
        // Once the download has ended, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.setCurrentFile("fresh.dat");  // entries made before the first selection are kept
        assertTrue(service.isItemCached(REMOTE));
    }

    @Test
    public void downloadOfACachedTrackAnswersAlreadyInCache() throws Exception {
        download(REMOTE);
        command("DOWNLOAD", REMOTE);

        assertEquals(service.getItemPath(REMOTE), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No service is started for the second request: the cached path is answered at once and
        // the entry becomes READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItem(REMOTE).state);
    }

    @Test
    public void failedDownloadReportsErrorWithTheKeyAndReleasesIt() throws Exception {
        // Both URLs must fail on their own, so broadcasts are cleared between them.
        for (String url : new String[] {HOST + "missing.wav", HOST + "page.html"}) {
            command("DOWNLOAD", url);

            // The failed URL comes back under the FILE extra.
            assertEquals(url, await("ERROR").getStringExtra(X + "FILE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            // A failed download must not stay registered as running.
            assertFalse(service.isDownloading(url));
            assertTrue(shadowOf(service).isForegroundStopped());
            broadcasts.clear();
        }
    }

    @Test
    public void failedOrCancelledDownloadForAnotherCacheFileIsReleased() throws Exception {
        String url = HOST + "missing.wav";
        service.setCurrentFile("first.dat");
        command("DOWNLOAD", url);
        // The current cache file is switched while the download runs; its failure must still
        // release it.
        service.setCurrentFile("second.dat");

        until(() -> !service.isDownloading(url));
        assertFalse(service.isDownloading(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        String stream = HOST + "stream";
        service.setCurrentFile("first.dat");
        command("DOWNLOAD", stream);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is already under way.
        await("DOWNLOADING");
        service.cancelDownload(stream);
        // Switching after the cancel checks that the cancelled download is also released.
        service.setCurrentFile("second.dat");

        until(() -> !service.isDownloading(stream));
        assertFalse(service.isDownloading(stream));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String stream = HOST + "stream";
        command("DOWNLOAD", stream);
        // The target path is taken from DOWNLOADING so its leftovers can be checked after the
        // cancel.
        String path = await("DOWNLOADING").getStringExtra(X + "TO_PATH");

        service.cancelDownload(stream);
        until(() -> service.getItem(stream).state == CacheItem.CacheState.CANCELLED);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(stream).state);
        assertFalse(service.isDownloading(stream));
        // A cancel leaves neither the finished file nor its .part file behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(REMOTE);
        File file = new File(service.getItemPath(REMOTE));

        // DELETE removes both the file and the entry, and DELETED echoes the key in FROM_URI.
        command("DELETE", REMOTE);

        assertEquals(REMOTE, await("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(REMOTE));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        service.setCurrentFile("saved.dat");
        download(REMOTE);
        // The save work, run by pump, must write saved.dat for the next service to load.
        service.onStartCommand(new Intent("com.MivaRia.AudioCache.action.SAVE_CACHE"), 0, 1);
        pump();
        // Index 0 is the service from setUp; it is destroyed and any work it leaves is pumped
        // before a new service is built.
        controllers.remove(0).destroy();
        pump();
        AudioCacheService.registerMap("saved.dat", null);  // as in a new process

        service = newService();
        // LOAD_CACHE names the file to read in the FILENAME extra.
        service.onStartCommand(new Intent("com.MivaRia.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 1);
        pump();
        service.setCurrentFile("saved.dat");

        // Loading must start nothing further, such as a fresh download.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.isItemCached(REMOTE));
        assertEquals("remote.wav", service.getItem(REMOTE).fileName);
    }

    @Test
    public void mergeFileTakesTheOtherFilesEntriesAndDeletesIt() throws Exception {
        String key = HOST + "old.wav";
        service.setCurrentFile("current.dat");
        try (OutputStream out = app.openFileOutput("other.dat", 0)) {
            // One line in the tab-separated form AudioCacheMap reads: key, state, cached flag, a 0
            // field and the file name.
            out.write((key + "\tDOWNLOADED\ttrue\t0\told.wav\n").getBytes(StandardCharsets.UTF_8));
        }

        service.mergeFile("other.dat");
        await("LOADED");
        // The merged file is deleted after its entries are taken, which can come after LOADED, so
        // the test waits for that too.
        until(() -> !app.getFileStreamPath("other.dat").exists());

        assertTrue(service.isItemCached(key));
        assertFalse(app.getFileStreamPath("other.dat").exists());
        // An empty file under the same name is merged next, and it must start no service.
        app.openFileOutput("other.dat", 0).close();
        service.mergeFile("other.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        service.setCurrentFile("first.dat");
        command("DOWNLOAD", REMOTE);
        // The download was asked for under first.dat but finishes while second.dat is current.
        service.setCurrentFile("second.dat");

        await("DOWNLOADED");

        // The result must not show up in the current map.
        assertFalse(service.isItemAvailable(REMOTE));
        // A separate map with capacity 10 and no listener reads what was written to first.dat.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput("first.dat")) {
            saved.readFrom(in);
        }
        assertTrue(saved.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(REMOTE));
        assertFalse(service.isDownloading(REMOTE));
    }
}
