/*
 * Checks that after setup the static settings hold the values from the bundled config.json, and
 * that the download and install buttons each start their screen.
 */
package com.taltavio.mcpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.taltavio.mcpe.girlfriend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startReadsConfigAndEachButtonOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertArrayEquals(new String[] {"admob", "facebook", "appnext"}, MainActivity.banners);
        assertEquals(3, MainActivity.bannerIds.length);
        assertEquals("YOUR_DEVELOPER_ID", MainActivity.developerId);
        assertEquals("0", MainActivity.startAppId);
        assertTrue(MainActivity.showUninstallButton);
        // Built the same way that onCreate builds gameDataPath.
        String gameData = Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/";
        assertEquals(gameData, MainActivity.gameDataPath);
        // Each configured uninstall entry is prefixed with gameDataPath.
        assertArrayEquals(new String[] {gameData + "behavior_packs/addon", gameData + "resource_packs/addon"}, MainActivity.uninstallFiles);
        // configJson keeps the raw text read from the assets.
        assertTrue(MainActivity.getConfigJson().contains("\"banners\""));

        // getNextStartedActivity consumes the intent it returns, so the second check sees only the
        // install screen's intent.
        activity.findViewById(R.id.button_download).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_install).performClick();
        assertEquals(InstallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
