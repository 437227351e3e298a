package com.MivaRia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info fetch. Its listener is called from onPostExecute, so once and on the main thread,
 * and never after cancel(), when onCancelled runs instead.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Title, album, artist and year of the retriever's source, each null where absent. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing left to free
        }
    }
}
