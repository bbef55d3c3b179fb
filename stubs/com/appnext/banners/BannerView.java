// Stand-in for the ad SDK's banner view (there is no ad network here): a plain View whose load
// reports an error to its listener on the main thread, so that the screens fall through.
package com.appnext.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.appnext.core.AppnextError;

public class BannerView extends View {
    private BannerListener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String id) {
    }

    public void setBannerSize(BannerSize size) {
    }

    public void setBannerListener(BannerListener l) {
        listener = l;
    }

    public void loadAd(BannerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(new AppnextError());
            }
        });
    }

    public void destroy() {
    }
}
