// Stand-in for the ad SDK's banner size (there is no ad network here).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
