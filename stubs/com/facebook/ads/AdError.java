// Stand-in for the ad SDK's error (there is no ad network here).
package com.facebook.ads;

public class AdError {
}
