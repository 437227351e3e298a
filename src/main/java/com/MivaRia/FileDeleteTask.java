/*
 * Removes each given path on a background thread and hands one combined outcome to the callback on
 * the main thread through onPostExecute.
 */
package com.MivaRia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;

        for (String path : paths) {
            File file = new File(path);

            // A failed delete counts only if the file still exists afterwards, so a path that was
            // already absent still yields true.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFinished(result);
    }
}
