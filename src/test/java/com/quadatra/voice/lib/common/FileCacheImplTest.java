/*
 * Checks that FileCacheImpl removes one .amr file when an eleventh is added, starting from a
 * folder that already holds ten .amr files and one other file. The added file and the non-.amr
 * file must both remain. The root directory is set before init, and the file is added only after
 * init. Because the test allows the deletion to finish after addFile returns, it polls for the
 * result.
 */
package com.quadatra.voice.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileCacheImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anEleventhVoiceFileDeletesOneOfTheTenOnDiskAndLeavesOtherFiles() throws Exception {
        File dir = folder.newFolder("voice");
        File other = new File(dir, "notes.txt");
        assertTrue(other.createNewFile());
        for (int i = 0; i < 10; i++) {
            assertTrue(new File(dir, "voice" + i + ".amr").createNewFile());
        }
        FileCacheImpl cache = new FileCacheImpl();
        cache.setRootDir(dir.getAbsolutePath());
        cache.init();
        // The new file lives outside the cache folder, so the count in dir can only fall from ten
        // to nine if an existing .amr file is deleted.
        File newest = new File(folder.newFolder("downloads"), "voice10.amr");
        assertTrue(newest.createNewFile());
        cache.addFile(newest.getAbsolutePath());

        // The test polls for up to five seconds because the removal may land after addFile
        // returns; the assert below still fails if the count never drops to 9.
        long deadline = System.currentTimeMillis() + 5000;
        while (amrCount(dir) > 9 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(9, amrCount(dir));
        assertTrue(newest.exists());
        assertTrue(other.exists());
    }

    /**
     * Counting by suffix means notes.txt is never counted, so its survival is checked separately.
     */
    private static int amrCount(File dir) {
        return dir.list((d, name) -> name.endsWith(".amr")).length;
    }
}
