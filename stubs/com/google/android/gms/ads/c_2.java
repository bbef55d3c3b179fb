// Stand-in for the ad SDK's ad request and its builder (there is no ad network here).
package com.google.android.gms.ads;

public class c_2 {
    public static class a_2 {
        public a_2 b(String testDevice) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
