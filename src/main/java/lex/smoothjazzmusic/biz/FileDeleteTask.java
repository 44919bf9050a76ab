package lex.smoothjazzmusic.biz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener on the main thread whether every one of
 * them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told the result of a FileDeleteTask.
     */
    public interface DeleteListener
    {
        void onResult(boolean ok);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    /**
     * True when no file of the given paths is left, a path that was already gone included.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only while the file still exists, so a path that was already
            // gone, or never existed, leaves the result true.
            if (!file.delete() && file.exists()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        // With a null listener the files are still deleted, but nobody is told.
        if (listener != null) {
            listener.onResult(allDeleted);
        }
    }
}
