// Stand-in for the ad SDK's banner listener (there is no ad network here).
package com.google.android.gms.ads;

public abstract class a_2 {
    /** The banner failed to load. */
    public void a(int errorCode) {
    }

    public void a() {
    }

    public void d() {
    }
}
