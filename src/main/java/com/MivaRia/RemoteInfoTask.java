/*
 * Supplies the data-source step for the shared tag-reading task, choosing between a URL and a path
 * by the uri's scheme.
 */
package com.MivaRia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file that is neither an asset nor a live stream: by http(s), streaming only
 * as much as the tags need, or by local path.
 */
class RemoteInfoTask extends TrackInfoTask.Tags<String> {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // The overload that takes a header map reads the string as a network URL; an empty map
            // sends no extra headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
