// Stand-in for the ad SDK's banner view (there is no ad network here): a plain View whose load
// reports a failure to its listener on the main thread, so that the screens fall through.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class e_2 extends View {
    private a_2 listener;

    public e_2(Context context) {
        super(context);
    }

    public void setAdSize(d_2 size) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(a_2 l) {
        listener = l;
    }

    /** Loads the request: no ad network here, so it reports "no fill" (3). */
    public void a(c_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.a(3);
            }
        });
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
