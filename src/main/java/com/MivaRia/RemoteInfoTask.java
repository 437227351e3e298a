package com.MivaRia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file that is neither an asset nor a live stream: by http(s), streaming only
 * as much as the tags need, or by local path.
 */
class RemoteInfoTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoFetched(tags[0], tags[1], tags[2], tags[3]);
    }
}
