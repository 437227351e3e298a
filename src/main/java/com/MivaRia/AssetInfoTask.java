package com.MivaRia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoFetched(tags[0], tags[1], tags[2], tags[3]);
    }
}
