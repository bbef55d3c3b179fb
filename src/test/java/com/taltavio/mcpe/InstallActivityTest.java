/*
 * Robolectric tests of the install screen: unpacking a served archive into the game data, the
 * failure dialog, no dialog after the screen is destroyed, a confirmed uninstall, and launching
 * the game or opening its store page. setUp runs MainActivity so gameDataPath and the other static
 * settings are set. It then grants the storage permission. Install and uninstall work runs on real
 * background threads, so the tests wait with Helpers.waitFor instead of idling the looper once.
 */
package com.taltavio.mcpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.taltavio.mcpe.girlfriend.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    private InstallActivity activity;

    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void installUnpacksTheServedArchiveIntoTheGameData() throws Exception {
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Install"));
        // Visible because config.json sets showUninstallButton, as MainActivityTest checks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_uninstall).getVisibility());
        // The Cipher answer becomes the archive link; the archive holds a folder entry and one
        // file inside that folder.
        MainActivity.getCipher().setAnswer(Helpers.serve(Helpers.zip("behavior_packs/addon/", "", "behavior_packs/addon/manifest.json", "{}")));

        activity.findViewById(R.id.button_install).performClick();
        // The launch button turning visible is the sign that the install succeeded.
        Helpers.waitFor(() -> activity.findViewById(R.id.button_launch).getVisibility() == View.VISIBLE);
        // Entry names are joined to gameDataPath, so the file lands under the game data folder.
        assertTrue(new File(MainActivity.gameDataPath + "behavior_packs/addon/manifest.json").isFile());
        String success = activity.getString(R.string.install_success);
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        assertEquals(success + ". " + activity.getString(R.string.want_rate), Helpers.message());
        Helpers.click(DialogInterface.BUTTON_POSITIVE);
        // Rating opens this app's own store page.
        assertEquals("market://details?id=com.taltavio.mcpe.girlfriend", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreadableArchiveShowsTheFailureDialog() throws Exception {
        // A link the extractor cannot read, so the install must fail.
        MainActivity.getCipher().setAnswer("asset:missing.zip");
        activity.findViewById(R.id.button_install).performClick();
        Helpers.waitFor(() -> activity.getString(R.string.install_failure).equals(Helpers.message()));
        // The launch button stays hidden after a failed install.
        assertEquals(View.GONE, activity.findViewById(R.id.button_launch).getVisibility());
    }

    @Test
    public void workEndingAfterTheScreenIsGoneShowsNoDialog() {
        List<Runnable> work = new ArrayList<>();
        // Queued tasks are kept in the list instead of running, so none can finish before the
        // screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        ActivityController<InstallActivity> controller = Robolectric.buildActivity(InstallActivity.class).setup();
        activity = controller.get();
        MainActivity.getCipher().setAnswer("asset:missing.zip");
        activity.findViewById(R.id.button_install).performClick();
        activity.findViewById(R.id.button_uninstall).performClick();
        // Confirming the uninstall queues the second task, which is why the list ends up holding
        // two.
        Helpers.click(DialogInterface.BUTTON_POSITIVE);
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        // Running the held work only now makes both tasks end after destroy, when no dialog may
        // appear.
        work.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, work.size());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void confirmedUninstallDeletesTheConfiguredFiles() throws Exception {
        // uninstallFiles[0] is the addon folder under gameDataPath; a file is put inside it so
        // that only a recursive delete removes the folder.
        File installed = new File(MainActivity.uninstallFiles[0], "manifest.json");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), new byte[] {1});
        // A file outside the configured list, which must survive the uninstall.
        File kept = new File(MainActivity.gameDataPath, "keep.txt");
        Files.write(kept.toPath(), new byte[] {1});

        activity.findViewById(R.id.button_uninstall).performClick();
        assertEquals(activity.getString(R.string.uninstall_instructions), Helpers.message());
        Helpers.click(DialogInterface.BUTTON_POSITIVE);
        Helpers.waitFor(() -> activity.getString(R.string.uninstall_complete).equals(Helpers.message()));
        assertFalse(new File(MainActivity.uninstallFiles[0]).exists());
        assertTrue(kept.exists());
    }

    @Test
    public void launchOffersTheStoreWithoutTheGameAndStartsItWithIt() {
        // With no such package installed, the click shows app_not_installed, whose positive button
        // opens the game's store page.
        activity.findViewById(R.id.button_launch).performClick();
        assertEquals(activity.getString(R.string.app_not_installed), Helpers.message());
        Helpers.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.mojang.minecraftpe", shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
        // A launcher activity registered with MAIN and LAUNCHER lets getLaunchIntentForPackage
        // find the game, so the second click starts it instead of showing the dialog.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        activity.findViewById(R.id.button_launch).performClick();
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

}
