// Stand-in for the ad SDK's banner size (there is no ad network here).
package com.google.android.gms.ads;

public class d_2 {
    public static final d_2 g = new d_2();
}
