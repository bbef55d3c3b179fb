/*
 * Deletes files and folders off the UI thread and then notifies an optional listener. deleteAsync
 * hands the paths to a DeleteTask that carries the recursive flag. doInBackground deletes each
 * path in turn. onPostExecute calls the listener on the UI thread once every path has been tried,
 * whatever each delete returned.
 */
package com.taltavio.mcpe;

import android.os.AsyncTask;

import java.io.File;

public class FileUtils {
    public interface UninstallListener {
        public void onComplete();
    }

    private static class DeleteTask extends AsyncTask<String, String, Void> {
        private boolean recursive;
        private UninstallListener listener;

        public DeleteTask(boolean r, UninstallListener l) {
            recursive = r;
            listener = l;
        }

        @Override
        protected Void doInBackground(String... paths) {
            for (String path : paths) {
                delete(new File(path));
            }
            return null;
        }

        /**
         * A folder is deleted only when recursive, with all it holds.
         */
        private void delete(File file) {
            // Null for a plain file or a missing path, which ends the recursion there.
            File[] children = file.listFiles();
            if (recursive && children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            // Children go first because File.delete removes only empty folders; its boolean result
            // is ignored.
            file.delete();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Deletes each path on a background thread, then calls the listener on the UI thread.
     */
    public static void deleteAsync(String[] paths, boolean recursive, UninstallListener listener) {
        new DeleteTask(recursive, listener).execute(paths);
    }
}
