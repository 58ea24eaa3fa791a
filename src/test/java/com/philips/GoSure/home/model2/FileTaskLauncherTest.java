/*
 * Exercises FileTaskLauncher's three background jobs: scanning a directory for videos, deleting
 * paths, and copying files into FileUtils.VIDEO_DIR. Each job reports through its own callback.
 * Those callbacks arrive through the main looper, so every test collects them into a list and
 * calls await before asserting.
 */
package com.philips.GoSure.home.model2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.philips.GoSure.common.support.FileUtils;
import com.philips.GoSure.home.update.UpdateInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileTaskLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FileTaskLauncher launcher = new FileTaskLauncher();

    /**
     * Writes the file's own name as its content, so every file made here is non-empty.
     */
    private File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(name);
        w.close();
        return f;
    }

    /** AsyncTasks run on a real thread and report through the main looper. */
    private void await(List<?> results, int count) throws Exception {
        // Polls for up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so
        // that posted callbacks run. It returns silently at the limit, and the caller's get or
        // size check then fails.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void scanFindsMp4FilesInFoldersWithoutDots() throws Exception {
        File root = tmp.getRoot();
        // An upper-case MP4 still counts, so the extension match ignores case.
        file(root, "a.MP4");
        file(root, "b.jpg");
        file(tmp.newFolder("NORMAL"), "c.mp4");
        file(tmp.newFolder("old.d"), "d.mp4");
        final List<List<UpdateInfo>> results = new ArrayList<>();
        launcher.scanDirectory(root.getPath(), new LoadCallback() {
            @Override
            public void onLoaded(List<UpdateInfo> files) {
                results.add(files);
            }

            @Override
            public void onError(String message) {
            }
        });
        await(results, 1);
        // a.MP4 and NORMAL/c.mp4; not b.jpg, nor old.d/d.mp4 (a folder with a dot is not searched)
        assertEquals(2, results.get(0).size());
    }

    @Test
    public void deleteReportsEachPath() throws Exception {
        File f = file(tmp.getRoot(), "x.mp4");
        final List<boolean[]> results = new ArrayList<>();
        // The second path does not exist. The result holds one flag per path in input order, so
        // true, false means only the real file was deleted.
        launcher.deleteFiles(new String[]{f.getPath(), f.getPath() + ".missing"}, new DeleteCallback() {
            @Override
            public void onResult(boolean[] states) {
                results.add(states);
            }
        });
        await(results, 1);
        assertArrayEquals(new boolean[]{true, false}, results.get(0));
        assertFalse(f.exists());
    }

    @Test
    public void copyNamesTheLocalFileByItsTime() throws Exception {
        File src = file(tmp.getRoot(), "y.mp4");
        // The file system may round setLastModified, so the expected name is built from
        // src.lastModified() read back rather than from the literal. VIDEO_DIR is created first
        // because the copy writes into it.
        src.setLastModified(1500000000000L);
        new File(FileUtils.VIDEO_DIR).mkdirs();
        final List<Boolean> results = new ArrayList<>();
        // One callback is expected per path: success for the real file and failure for the missing
        // one, in either order. The results are therefore sorted, false before true, before
        // comparing, and await waits for two.
        launcher.copyFiles(Arrays.asList(src.getPath(), src.getPath() + ".missing"), new BatchCallback() {
            @Override
            public void onSuccess() {
                results.add(true);
            }

            @Override
            public void onFailure() {
                results.add(false);
            }
        });
        await(results, 2);
        Collections.sort(results);
        assertEquals(Arrays.asList(false, true), results);
        assertTrue(new File(FileUtils.VIDEO_DIR + src.lastModified() + ".mp4").exists());
    }
}
