// Stand-in for the ad SDK's banner view (there is no ad network here): a plain View whose load
// reports an error to its listener on the main thread, so that the screens fall through.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener listener;

    /**
     * Ignores placement id and size, which the SDK uses.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd() {
        final Ad ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(ad, new AdError());
            }
        });
    }

    public void destroy() {
    }
}
