// Stand-in for the ad SDK's banner request (there is no ad network here).
package com.appnext.banners;

public class BannerAdRequest {
}
