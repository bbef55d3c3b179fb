// Stand-in for the ad SDK's creative type (there is no ad network here).
package com.appnext.core;

public enum AppnextAdCreativeType {
}
