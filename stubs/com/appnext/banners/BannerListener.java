// Stand-in for the ad SDK's banner listener (there is no ad network here).
package com.appnext.banners;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public class BannerListener {
    public void onError(AppnextError error) {
    }

    public void onAdLoaded(String id, AppnextAdCreativeType type) {
    }

    public void adImpression() {
    }

    public void onAdClicked() {
    }
}
