package com.PRIVETRA.chahdev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background; the callback gets whether all went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteFileCallback {
        void onComplete(boolean status);
    }

    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            all &= new File(path).delete();
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean all) {
        callback.onComplete(all);
    }
}
