/*
 * Tests JsonLoader on four things. loadUrl reads a served JSON array, both blocking and not. A
 * blocking load returns even when its read ended before the wait began. loadJson given something
 * other than an array still calls the listener. getLocalizedString falls back from locale to
 * language to the default key, then to an empty string.
 */
package com.taltavio.mcpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JsonLoaderTest {
    @Test
    public void loadUrlReadsTheServedArrayBlockingOrNot() throws Exception {
        URL url = new URL(Helpers.serve("[{\"a\": 1}]".getBytes(StandardCharsets.UTF_8)));
        for (boolean block : new boolean[] {true, false}) {
            final boolean[] loaded = {false};
            JsonLoader loader = new JsonLoader();
            loader.loadUrl(url, () -> loaded[0] = true, block);
            // Only a blocking load guarantees the result is there when loadUrl returns; either way
            // the listener runs once the main looper is idled.
            if (block) {
                assertEquals(1, loader.getResult().getJSONObject(0).getInt("a"));
            }
            Helpers.waitFor(() -> loaded[0]);
            assertEquals(1, loader.getResult().getJSONObject(0).getInt("a"));
        }
    }

    @Test
    public void blockingLoadReturnsWhenTheReadEndedBeforeTheWait() throws Exception {
        // The read runs on the caller's thread, so it ends before loadUrl starts to wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        URL url = new URL(Helpers.serve("[{\"a\": 1}]".getBytes(StandardCharsets.UTF_8)));
        JsonLoader loader = new JsonLoader();
        // loadUrl runs on its own daemon thread so that a wait that never ends fails the join
        // timeout instead of hanging the test run.
        Thread caller = new Thread(() -> loader.loadUrl(url, null, true));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertEquals(1, loader.getResult().getJSONObject(0).getInt("a"));
    }

    @Test
    public void loadJsonOfNoArrayLeavesNoResultAndStillCallsTheListener() {
        final boolean[] loaded = {false};
        JsonLoader loader = new JsonLoader();
        loader.loadJson("{\"a\": 1}", () -> loaded[0] = true);
        // No wait is needed: the listener has already run when loadJson returns, even though the
        // result stays null.
        assertTrue(loaded[0]);
        assertNull(loader.getResult());
    }

    @Test
    public void localizedStringFallsBackFromLocaleToLanguageToDefault() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        JSONObject texts = new JSONObject("{\"de_DE\": \"locale\", \"de\": \"language\", \"default\": \"default\"}");
        for (String expected : new String[] {"locale", "language", "default", ""}) {
            assertEquals(expected, JsonLoader.getLocalizedString(texts));
            // Each pass drops the most specific key left, so the expected value steps down one
            // level per pass.
            texts.remove(texts.has("de_DE") ? "de_DE" : texts.has("de") ? "de" : "default");
        }
    }
}
