/*
 * Gives track info fetches a shared AsyncTask base. Tags adds one background routine that reads
 * four tags with MediaMetadataRetriever and passes them to a TrackInfoListener, so subclasses only
 * choose how the retriever finds the file.
 */
package com.MivaRia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info fetch. Its listener is called from onPostExecute, so once and on the main thread,
 * and never after cancel(), when onCancelled runs instead.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads a file's title, album, artist and year tags, each null where absent. */
    abstract static class Tags<P> extends TrackInfoTask<P, String[]> {

        private final TrackInfoListener listener;

        Tags(TrackInfoListener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the file; a RuntimeException means it cannot be read. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source);

        @Override
        @SafeVarargs
        protected final String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read; any further arguments are ignored.
                setDataSource(retriever, sources[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (RuntimeException e) {
                // Four nulls keep the listener's all-null rule for an unreadable file.
                return new String[4];
            } finally {
                try {
                    // Release runs on both paths so the retriever's resources are freed; a failure
                    // while releasing is swallowed so it cannot replace the result.
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Indexes 0 to 3 follow the extraction order above.
            listener.onTrackInfoFetched(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
