/*
 * Robolectric tests of the download screen: the storage permission request, one DownloadManager
 * request at a time, the dialogs shown when it ends, no dialog after the screen is destroyed, and
 * the banner fallback. setUp runs MainActivity so the static config settings are loaded, and sets
 * the Cipher answer that the screen downloads from. The finish helper ends the first request by
 * setting its shadow status, broadcasting ACTION_DOWNLOAD_COMPLETE and running the main looper. It
 * then returns the newest dialog's message.
 */
package com.taltavio.mcpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appnext.banners.BannerView;
import com.facebook.ads.AdView;
import com.taltavio.mcpe.girlfriend.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private DownloadActivity activity;

    @Before
    public void start() {
        // Must come first: MainActivity's onCreate fills the static settings, such as the banners
        // and developerId, that the download screen reads.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first test expects the request URI to be exactly this link, and its file name to
        // become the destination's last segment.
        MainActivity.getCipher().setAnswer("http://localhost/pack.zip");
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    @Test
    public void downloadAsksPermissionThenRunsToTheDeveloperPage() {
        activity.findViewById(R.id.button_download).performClick();
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial, delivered the way the system would deliver it, must only show the permission
        // toast.
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission), ShadowToast.getTextOfLatestToast());

        // The grant is set in the shadow application too, so a permission check made on the result
        // agrees with it.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        assertEquals("http://localhost/pack.zip", shadowOf(manager.getRequest(0)).getUri().toString());
        assertEquals("pack.zip", shadowOf(manager.getRequest(0)).getDestination().getLastPathSegment());
        // A second click while the first request is pending must toast and enqueue nothing.
        activity.findViewById(R.id.button_download).performClick();
        assertEquals(activity.getString(R.string.already_downloading), ShadowToast.getTextOfLatestToast());
        assertEquals(1, manager.getRequestCount());

        String success = activity.getString(R.string.download_success);
        assertEquals(success + ". " + activity.getString(R.string.want_rate), finish(manager, DownloadManager.STATUS_SUCCESSFUL));
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        // Declining to rate leads to a second dialog, whose positive button opens the developer
        // page built from the configured developerId.
        Helpers.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.check_more_apps), Helpers.message());
        Helpers.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://dev?id=YOUR_DEVELOPER_ID", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedDownloadShowsTheFailureDialogAndAllowsARetry() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.findViewById(R.id.button_download).performClick();
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(activity.getString(R.string.download_failure), finish(manager, DownloadManager.STATUS_FAILED));
        // After a failure the screen must accept a new click, so the request count grows from one
        // to two.
        activity.findViewById(R.id.button_download).performClick();
        assertEquals(2, manager.getRequestCount());
    }

    @Test
    public void downloadEndingAfterTheScreenIsGoneShowsNoDialog() {
        // Built with its own controller so that this screen can be destroyed before its download
        // ends.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.findViewById(R.id.button_download).performClick();
        // Counted after the click, so only dialogs caused by the completion could change it.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        finish(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void screenShowsItsPageAndBannersFallThroughInOrder() {
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Download"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_centering_top).getVisibility());

        ViewGroup ad = activity.findViewById(R.id.ad);
        // Each BannerView here posts its load error to the main looper, so idling lets the chain
        // fall through; with the configured order, only the last service's view remains.
        ShadowLooper.idleMainLooper();
        assertTrue(ad.getChildAt(0) instanceof BannerView);
        assertEquals(1, ad.getChildCount());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownBannerServiceStopsTheChain() {
        // An unknown name is put before the last service, and the test expects the first child to
        // be an AdView. The next setUp reads these statics from config.json again.
        MainActivity.banners = new String[] {"admob", "facebook", "other", "appnext"};
        MainActivity.bannerIds = new String[] {"1", "2", "3", "4"};
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup ad = activity.findViewById(R.id.ad);
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }

    /** Marks the download with the status, sends the completion, and returns the dialog's message. */
    private String finish(ShadowDownloadManager manager, int status) {
        shadowOf(manager.getRequest(0)).setStatus(status);
        // Id 0 matches the request read with getRequest(0); the downloader's receiver ignores any
        // other id.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        return Helpers.message();
    }
}
