// Stand-in for the RxDownloader library (no registry serves it). It does the real work with the
// system DownloadManager: once subscribed, it enqueues the request, waits for
// ACTION_DOWNLOAD_COMPLETE of that id and queries its status; on success it hands on the local URI
// and completes, else it errors.
package com.esafirm.rxdownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public class RxDownloader {
    private final Context context;

    private RxDownloader(Context context) {
        this.context = context;
    }

    public static RxDownloader getInstance(Context context) {
        return new RxDownloader(context.getApplicationContext());
    }

    public Observable<String> download(final DownloadManager.Request request) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                final long id = manager.enqueue(request);
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                        context.unregisterReceiver(this);
                        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
                        String localUri = cursor.moveToFirst()
                                && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                                ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
                        cursor.close();
                        if (localUri == null) {
                            subscriber.onError(new IOException("Download " + id + " failed"));
                            return;
                        }
                        subscriber.onNext(localUri);
                        subscriber.onCompleted();
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            }
        });
    }
}
