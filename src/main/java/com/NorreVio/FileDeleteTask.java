package com.NorreVio;

import android.os.AsyncTask;

// SKELETON: to be written (issue 6)
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
