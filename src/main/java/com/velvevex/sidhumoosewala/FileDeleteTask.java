/*
 * Removes files on an AsyncTask worker and hands a single success flag to a DeleteCallback on the
 * main thread.
 */
package com.velvevex.sidhumoosewala;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone. A file that did not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for(String path : paths) {
            File file = new File(path);
            // delete() also returns false when the file was already gone, so only a file that
            // still exists afterwards turns the result false. Deleting one present and one missing
            // file, with the present one removed, gives true.
            if(!file.delete() && file.exists()) {
                all = false;
            }
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(this.callback != null) {
            this.callback.onDeleteFinished(deleted);
        }
    }
}
