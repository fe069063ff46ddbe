package com.ixteno;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all
 * of them were deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Uses &= rather than a short-circuit operator, so every file is tried even after a
            // failure. A file that is already missing counts as not deleted. No paths at all gives
            // true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread.
        callback.onResult(result);
    }
}
