// Stand-in for the ad SDK's banner size (there is no ad network here).
package com.appnext.banners;

public enum BannerSize {
    BANNER
}
