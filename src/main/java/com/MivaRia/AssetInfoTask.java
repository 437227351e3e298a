/*
 * Supplies the data source for tag reading when the track is an app asset opened as an
 * AssetFileDescriptor.
 */
package com.MivaRia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
class AssetInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            // The offset and length select the asset's own bytes, since the descriptor can point
            // into the larger package file; the finally block closes it even if this throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                // the retriever needs the descriptor no longer
                afd.close();
            } catch (IOException ignored) {
                // already read
            }
        }
    }
}
