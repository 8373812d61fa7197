package com.mivorio.dev821064.app954568;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths)
            ok &= new File(path).delete();
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onResult(ok);
    }
}
