/*
 * Runs the deletes on an AsyncTask worker and hands one combined result to the callback on the
 * main thread; a null callback is allowed.
 */
package com.evronor.lautaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths it is given, off the main thread, and reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Told on the main thread whether the files were deleted */
    public interface DeleteCallback {
        void onResult (boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask (DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths) {
        boolean success = true;
        for (String path : paths) {
            final File file = new File (path);
            // A file that is already absent counts as deleted: delete fails but exists is false,
            // so only a file still present marks the result false.
            if (!file.delete () && file.exists ())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute (Boolean success) {
        if (null != callback)
            callback.onResult (success);
    }
}
