// Stand-in for the ad SDK's back-press hook (there is no ad network here): it does nothing.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppAd {
    public static void onBackPressed(Activity activity) {
    }
}
