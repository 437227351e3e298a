/*
 * Fetches a SHOUTcast v1 status page on a background thread and hands a FetchResult to the
 * listener on the main thread. doInBackground builds the page URL, read decodes the body, and
 * parse splits the comma list between the body tags. A bad status, a thrown exception or a
 * malformed page each yields FetchResult.empty().
 */
package com.MivaRia;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast-v1 status page (/7.html on the stream's host and port):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class StreamInfoTask extends TrackInfoTask<String, FetchResult> {

    private static final int TIMEOUT_MS = 10000;

    private final StreamInfoListener listener;

    StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // A v1 server sends the audio stream itself to any agent but a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return FetchResult.empty();
                }
                return parse(read(connection.getInputStream(), connection.getContentType()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return FetchResult.empty();
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        listener.onStreamInfoFetched(result);
    }

    private static String read(InputStream in, String contentType) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            page.write(buffer, 0, n);
        }
        // For text/html; charset=UTF-8 the text after charset= is UTF-8; a name Java does not know
        // throws UnsupportedEncodingException, which becomes an empty result.
        int charset = contentType == null ? -1 : contentType.toLowerCase(Locale.US).indexOf("charset=");
        // HTTP's default for text, and what v1 servers send
        return page.toString(charset < 0 ? "ISO-8859-1" : contentType.substring(charset + 8).trim());
    }

    private static FetchResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The end tag is searched for after the start tag, so a closing tag earlier in the page is
        // not matched.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return FetchResult.empty();
        }
        // The song title may itself hold commas: only the first six split.
        String[] f = page.substring(start + 6, end).split(",", 7);
        if (f.length < 7) {
            return FetchResult.empty();
        }
        // For a body of 3,1,5,40,2,128,Song, live the title is Song, live and the six numbers
        // follow in field order; fromHtml decodes entities in the title.
        return new FetchResult(Html.fromHtml(f[6]).toString().trim(), number(f[0]), number(f[1]),
                number(f[2]), number(f[3]), number(f[4]), number(f[5]));
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
