// Stand-in for the ad SDK's error (there is no ad network here).
package com.appnext.core;

public class AppnextError {
}
