/*
 * Unpacks a ZIP archive, read from an app asset or an http/ftp URL, into a target directory on a
 * background thread, then reports the outcome through a callback on the main thread. extract
 * builds a fresh ExtractTask carrying the overwrite flag and the callback, and runs it with the
 * source and the target. extractZip streams the entries one by one and aborts on any entry whose
 * canonical path leaves the target. It skips existing paths unless overwriting, creates
 * directories and copies file bytes. postResult turns the boolean into onSuccess or onFailure.
 */
package com.taltavio.mcpe;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    public interface ExtractCallback {
        public void onSuccess();
        public void onFailure();
    }

    private static class ExtractTask extends AsyncTask<String, String, Boolean>{
        private Context context;

        private boolean overwrite;
        private ExtractCallback callback;

        public ExtractTask(Context ctx, boolean ow, ExtractCallback c){
            context = ctx;
            overwrite = ow;
            callback = c;
        }
        @Override
        protected Boolean doInBackground(final String... args) {
            return extractZip(args);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            postResult(success);
        }

        /**
         * args[0] is the source and args[1] the target; entry names are appended to args[1] as
         * they are, so the target should end with a separator. Any exception, a rejected entry
         * included, stops extraction and returns false, and files already written stay on disk.
         */
        protected Boolean extractZip(String... args) {
            try (InputStream is = openSource(context, args[0]);
                 ZipInputStream zis = new ZipInputStream(is)) {
                ZipEntry ze;
                // Appending "x" and taking the parent yields the directory the entries land in.
                // "/sdcard/mod/" gives "/sdcard/mod/x", whose parent is "/sdcard/mod";
                // "/sdcard/mod" gives "/sdcard/modx", whose parent is "/sdcard".
                String basePath = new File(args[1] + "x").getAbsoluteFile().getParentFile().getCanonicalPath();
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(args[1] + ze.getName());
                    // With target "/sdcard/mod/", the entry "../a.txt" canonicalizes to
                    // "/sdcard/a.txt". That fails the prefix check, so the whole extraction
                    // aborts.
                    if (!isInside(basePath, file)) {
                        throw new IOException("Entry outside target directory: " + ze.getName());
                    }
                    if (!overwrite && file.exists()) {
                        Log.v("ZipHelper", file.getAbsolutePath() + " exists");
                        continue;
                    }
                    if (ze.isDirectory()) {
                        if (overwrite || !file.exists()) {
                            if (!file.mkdirs()) {
                                Log.v("ZipHelper", "Directory not created");
                            }
                        }
                        Log.v("ZipHelper", "Create directory: " + file.getAbsolutePath());
                        continue;
                    }
                    Log.v("ZipHelper", "Extracting: " + ze + " to " + file.getAbsolutePath());

                    byte[] buffer = new byte[2048];
                    // A file entry may come without an entry for its folder.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file);
                         BufferedOutputStream bos = new BufferedOutputStream(fos, 2048)) {
                        int count = 0;
                        // Here -1 marks the end of the current entry, not of the archive;
                        // getNextEntry then moves to the next one.
                        while ((count = zis.read(buffer, 0, 2048)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        private static boolean isInside(String basePath, File file) throws IOException {
            String path = file.getCanonicalPath();
            // The separator is appended so that "/sdcard/mod2/a" does not pass as inside
            // "/sdcard/mod".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        }

        /**
         * With a null callback the outcome is dropped.
         */
        protected void postResult(Boolean success) {
            if(!success && callback != null){
                callback.onFailure();
            }
            if(success && callback != null){
                callback.onSuccess();
            }
        }
    }

    /**
     * Returns at once; the callback fires later on the main thread.
     */
    public static void extract(Context context, String zip, String targetDir, boolean overwrite, ExtractCallback callback){
        ExtractTask task = new ExtractTask(context, overwrite, callback);
        task.execute(zip, targetDir);
    }

    private static InputStream openSource(Context context, String url){
        InputStream result = null;
        // The prefix is stripped to get the asset path, so "asset:pack.zip" opens "pack.zip".
        if(url.startsWith("asset:")){
            AssetManager assetManager = context.getAssets();
            try{
                result = assetManager.open(url.replace("asset:",""));
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if(url.startsWith("http") || url.startsWith("ftp")){
            try{
                URL newurl = new URL(url);
                result = newurl.openStream();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
