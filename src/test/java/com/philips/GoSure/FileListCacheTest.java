/*
 * Exercises FileListCache against a local CameraServer whose ADR820/NORMAL folder is filled with
 * empty MP4 files. A load with true keeps returning the first list after new files appear, and
 * invalidate forces the next load to fetch again. A load with false fetches at once. Each test
 * starts its own server, points the address property at it and clears the cache, then stops the
 * server afterwards.
 */
package com.philips.GoSure;

import com.ntk.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import camera.CameraServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileListCacheTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private CameraServer camera;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraServer(card.getRoot(), "ADR820");
        System.setProperty(Util.CAMERA_PROPERTY, "127.0.0.1:" + camera.getPort());
        // The cache is static and outlives each test, so a list left behind by an earlier test
        // would make the first count wrong.
        FileListCache.setFileList(null);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    private void record(String name) throws Exception {
        // An empty file under the model's NORMAL folder is enough for the server to list it, since
        // only the number of items is checked.
        new File(card.getRoot(), "ADR820/NORMAL/" + name).createNewFile();
    }

    @Test
    public void servesTheCachedListUntilInvalidated() throws Exception {
        record("2024_0101_120000_001.MP4");
        assertEquals(1, FileListCache.loadFileList(true).getFileItemList().size());

        record("2024_0101_120100_002.MP4");
        // The second file exists on the card, yet the count stays at 1 because the cached list is
        // served.
        assertEquals(1, FileListCache.loadFileList(true).getFileItemList().size());
        assertEquals(1, FileListCache.getCachedFileList().getFileItemList().size());

        FileListCache.invalidate();
        assertEquals(2, FileListCache.loadFileList(true).getFileItemList().size());

        record("2024_0101_120200_003.MP4");
        // With false the third file shows up at once, with no invalidate before the load.
        assertEquals(3, FileListCache.loadFileList(false).getFileItemList().size());
    }
}
