// Stand-in for the reactive download library (no registry serves it under this name). It does the
// real work with the system DownloadManager: once subscribed, it enqueues the request, waits for
// ACTION_DOWNLOAD_COMPLETE of that id and queries its status; on success it hands on the local URI
// and completes, else it errors. Delivery runs on the scheduler's thread.
package com.b.a;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import java.io.IOException;

public class a_2 {
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 a(Context context) {
        return new a_2(context.getApplicationContext());
    }

    public Download download(DownloadManager.Request request) {
        return new Download(request);
    }

    public class Download {
        private final DownloadManager.Request request;
        private a.f.a_2 scheduler;

        private Download(DownloadManager.Request request) {
            this.request = request;
        }

        /** Delivers the results on the scheduler's thread. */
        public Download a(a.f.a_2 s) {
            scheduler = s;
            return this;
        }

        /** Starts the download and reports its end to the subscriber. */
        public void b(final a.i<String> subscriber) {
            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            final long id = manager.enqueue(request);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    context.unregisterReceiver(this);
                    Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
                    final String localUri = cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                            ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
                    cursor.close();
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (localUri == null) {
                                subscriber.a(new IOException("Download " + id + " failed"));
                                return;
                            }
                            subscriber.a_(localUri);
                            subscriber.a();
                        }
                    });
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        }
    }
}
