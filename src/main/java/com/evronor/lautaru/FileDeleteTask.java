package com.evronor.lautaru;

import android.os.AsyncTask;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onResult(boolean success); }
    public FileDeleteTask(DeleteCallback callback) { }
    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
