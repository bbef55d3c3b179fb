/*
 * Tests ZipExtractor.extract on archives served from this machine. Folders and files are unpacked,
 * and a nested file without a folder entry gets its parent folders. An existing file is replaced
 * only when overwrite is set, and an entry that leads outside the target fails the extraction. The
 * extract helper turns the callback into a string and waits for it.
 */
package com.taltavio.mcpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {
    private final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "target");

    @Test
    public void servedArchiveIsUnpackedAndExistingFilesFollowTheOverwriteRule() throws Exception {
        String link = Helpers.serve(Helpers.zip("folder/", "", "folder/a.txt", "new", "b.txt", "new", "bare/c.txt", "new"));
        target.mkdirs();
        File b = new File(target, "b.txt");
        // b.txt already holds old text before the first extraction, so the overwrite flag can be
        // tested.
        Files.write(b.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        assertEquals("success", extract(link, false));
        assertEquals("new", read(new File(target, "folder/a.txt")));
        assertEquals("new", read(new File(target, "bare/c.txt")));
        assertEquals("old", read(b));
        // The same archive again, with overwrite set, replaces b.txt and still succeeds.
        assertEquals("success", extract(link, true));
        assertEquals("new", read(b));
    }

    @Test
    public void entryOutsideTheTargetFailsTheWholeExtraction() throws Exception {
        // The second entry resolves to the target's parent folder.
        String link = Helpers.serve(Helpers.zip("inside.txt", "x", "../outside.txt", "x"));
        target.mkdirs();

        assertEquals("failure", extract(link, true));
        assertFalse(new File(target.getParentFile(), "outside.txt").exists());
    }

    private String extract(String link, boolean overwrite) throws Exception {
        // Set by the callback; null means the callback has not been called yet.
        final String[] result = {null};
        ZipExtractor.extract(RuntimeEnvironment.getApplication(), link, target.getPath() + "/", overwrite, new ZipExtractor.ExtractCallback() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onFailure() {
                result[0] = "failure";
            }
        });
        Helpers.waitFor(() -> result[0] != null);
        return result[0];
    }

    private static String read(File file) throws Exception {
        return MainActivity.readStream(new FileInputStream(file));
    }
}
