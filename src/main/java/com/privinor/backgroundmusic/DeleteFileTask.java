/*
 * Runs File.delete off the main thread and hands its result to the callback in onPostExecute.
 */
package com.privinor.backgroundmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread, then tells the callback on the main thread whether it
 * was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        // Only the first path is used. delete gives false for a missing file or for a folder that
        // is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {

        callback.onDeleted(deleted);
    }
}
