package com.taltavio.mcpe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages and launches other apps.
 */
public class StoreUtils {
    public interface NotInstalledListener {
        public void onNotInstalled();
    }

    public static void openMarket(Activity activity, String packageName) {
        openStore(activity, "details?id=" + packageName);
    }

    public static void openDeveloperPage(Activity activity, String developerId) {
        openStore(activity, "dev?id=" + developerId);
    }

    /**
     * Opens the store app at the page, or the store's web page when no store app takes it.
     */
    private static void openStore(Activity activity, String page) {
        try {
            // Without an app that takes market links, startActivity throws
            // ActivityNotFoundException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page)));
        } catch (ActivityNotFoundException e) {
            // The same page fits both forms, e.g. "details?id=" + packageName after either prefix.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + page)));
        }
    }

    /**
     * Starts the app's launch intent, or tells the listener when the package has none.
     */
    public static void launchApp(Activity activity, String packageName, NotInstalledListener listener) {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // The listener must not be null on this path.
            listener.onNotInstalled();
            return;
        }
        activity.startActivity(intent);
    }
}
