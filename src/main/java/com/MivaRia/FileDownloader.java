/*
 * Each start command either cancels by URI or becomes a Job that is added to jobs and handed to a
 * single-thread executor, so downloads never overlap. lock guards jobs, lastStartId and every
 * Job's flags; the worker holds it only around its state checks and around the final rename and
 * report. A job leaves jobs in finish, after its last broadcast, or in cancel while it is still
 * queued, and the service asks to stop whenever jobs becomes empty.
 */
package com.MivaRia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files for AudioCacheService over HTTP GET, one at a time in arrival order, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS, then exactly one of DOWNLOADED, CANCELLED or
 * ERROR per request. A CANCEL request reaches queued and running downloads of its FROM_URI. The
 * file is written to TO_PATH.part and renamed to TO_PATH when complete. Stops itself when idle.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra key read from requests and written to broadcasts, as in EXTRA +
     * "TO_PATH".
     */
    private static final String EXTRA = "com.MivaRia.extra.";
    private static final String BROADCAST = "com.MivaRia.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts, so one download sends at most about two per second.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** One download request. Its flags are guarded by the service's lock. */
    private static final class Job {
        final Intent request;
        final String uri;
        /**
         * Set by the worker when it begins; cancel uses it to choose between reporting now and
         * leaving the report to the worker.
         */
        boolean started;
        /**
         * Once true it stays true; the worker polls it between reads.
         */
        boolean cancelled;

        Job(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(EXTRA + "FROM_URI");
        }
    }

    private final Object lock = new Object();
    private final List<Job> jobs = new ArrayList<>();
    /**
     * Created in onCreate and shut down in onDestroy; its one thread runs download for each
     * request in submission order.
     */
    private ExecutorService worker;
    /**
     * Newest start id seen. stopSelf with it does nothing if a later start has been issued since,
     * so a request not yet delivered keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            lastStartId = startId;

            // Any other action, or none, is treated as a download request.
            if ("com.MivaRia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
            else {
                final Job job = new Job(intent);

                jobs.add(job);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(job);
                    }
                });
            }

            // After a cancel the list may be empty, and the service then asks to stop at once.
            stopIfIdle();
        }

        // If the process is killed, unfinished requests are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            // Iterates over a copy because cancel removes queued jobs. Running jobs stay in the
            // list, and their workers report CANCELLED when they see the flag.
            for (Job job : new ArrayList<>(jobs)) {
                cancel(job.uri);
            }
        }

        // shutdown does not interrupt the running task, and queued tasks still run, each finding
        // its job cancelled and returning at once.
        worker.shutdown();

        super.onDestroy();
    }

    /** Cancels every request for uri: a queued one reports CANCELLED now, a running one when it stops. */
    private void cancel(String uri) {
        for (Job job : new ArrayList<>(jobs)) {
            // The cancelled check stops a second cancel for the same URI from sending a second
            // CANCELLED.
            if (job.uri.equals(uri) && !job.cancelled) {
                job.cancelled = true;

                // A queued job is dropped and answered here. download later sees its flag and
                // returns without a broadcast, so each request gets only one final report.
                if (!job.started) {
                    jobs.remove(job);
                    send(job, "CANCELLED", new Intent());
                }
            }
        }
    }

    private void stopIfIdle() {
        if (jobs.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void finish(Job job) {
        synchronized (lock) {
            jobs.remove(job);
            stopIfIdle();
        }
    }

    private boolean isCancelled(Job job) {
        synchronized (lock) {
            return job.cancelled;
        }
    }

    private void download(Job job) {
        // Checking and marking under the lock closes the race with cancel: either cancel sees
        // started and leaves the report to this thread, or this thread sees cancelled and returns.
        synchronized (lock) {
            if (job.cancelled) {
                return;
            }

            job.started = true;
        }

        Intent request = job.request;
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            // Without OVERWRITE, an existing target ends the request as ERROR before any network
            // use.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }

            connection = (HttpURLConnection) new URL(job.uri).openConnection();
            // A connect or read timeout raises an IOException, which ends as ERROR, or as
            // CANCELLED if the job was cancelled meanwhile.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Any final status other than 200, including 206, ends as ERROR.
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }

            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            // Only the media type is compared, lower-cased, so "Text/HTML; charset=utf-8" matches
            // a list entry "text/html". Entries in the list must themselves be lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type: " + type);
            }

            // DOWNLOADING is sent only after every check passes, so a request that fails early
            // gets ERROR without it.
            send(job, "DOWNLOADING", new Intent().putExtra(EXTRA + "TO_PATH", toPath));

            // This is -1 when the server gives no length. No PROGRESS is then sent, and the size
            // check below is skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = System.currentTimeMillis();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;

                // The flag is checked before each read, so a cancel takes effect within one read.
                while (!isCancelled(job) && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    done += read;

                    // lastReport starts at the moment the download began, so the first PROGRESS
                    // comes only after half a second of reading.
                    if (total > 0 && System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = System.currentTimeMillis();
                        send(job, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "TO_PATH", toPath)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }

            // Holding the lock makes the last cancel check, the rename and the DOWNLOADED
            // broadcast one step. A cancel that arrives later finds started set and sends nothing
            // more.
            synchronized (lock) {
                if (job.cancelled) {
                    part.delete();
                    send(job, "CANCELLED", new Intent());
                    return;
                }

                // Example: total 5000 and done 4096 fails with "Incomplete download: 4096 of 5000
                // bytes"; a cancel that broke the loop has already returned above.
                if (total >= 0 && done != total) {
                    throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
                }

                // The old target is removed first because File.renameTo is not guaranteed to
                // replace an existing file. The target only ever receives a complete .part file.
                if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                    throw new IOException("Cannot write " + toPath);
                }

                // AUTOPLAY is passed on from the request, and AUTOPLAY_INTENT is added only when
                // the request had one.
                Intent result = new Intent()
                        .putExtra(EXTRA + "TO_PATH", toPath)
                        .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent playIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");

                if (playIntent != null) {
                    result.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent);
                }

                send(job, "DOWNLOADED", result);
            }
        }
        catch (IOException | RuntimeException ex) {
            // The .part file is deleted on every failure, including failures that happened before
            // anything was written.
            part.delete();

            // A failure that occurs after the job was cancelled is reported as CANCELLED rather
            // than ERROR.
            if (isCancelled(job)) {
                send(job, "CANCELLED", new Intent());
            }
            else {
                // String.valueOf turns a null message into the text "null", so the extra is always
                // present.
                send(job, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(ex.getMessage())));
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }

            // Runs after every outcome, including the CANCELLED return inside the lock, so a
            // started job always leaves jobs.
            finish(job);
        }
    }

    /** Sends BROADCAST + name with the request's FROM_URI and AUDIO_CACHE_FILENAME added to extras. */
    private void send(Job job, String name, Intent extras) {
        // Broadcasts stay inside this process. The given Intent is reused as the broadcast after
        // its action and category are set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(extras
                .setAction(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", job.uri)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                        job.request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME")));
    }
}
