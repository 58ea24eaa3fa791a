package com.ntk.nvtkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import camera.CameraServer;

import com.ntk.util.FileItem;
import com.ntk.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The vendor SDK stand-in against the camera stand-in, reached through the address setting. */
@RunWith(RobolectricTestRunner.class)
public class NVTKitModelTest {
    /**
     * A new folder is made for each test, so the camera starts with no files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraServer camera;

    @Before
    public void startCamera() throws Exception {
        // The model name sets the folder used in file paths and the firmware version string
        // checked below.
        camera = new CameraServer(folder.getRoot(), "ADR820");
        System.setProperty(Util.CAMERA_PROPERTY, "127.0.0.1:" + camera.getPort());
        Util.setDeciceIP("192.168.1.254");
    }

    @After
    public void stopCamera() {
        // Releasing the model clears its static state before the server stops, so the next test,
        // whose camera runs on a new port, does not inherit it.
        NVTKitModel.releaseNVTKitModel();
        camera.stop();
    }

    @Test
    public void settingSetIsReadBack() {
        // Setting EV to 3 is stored under status key 2005, and custom command 3028 with par 2
        // under key 3028, as the status query below reads them back.
        assertEquals("success", NVTKitModel.setMovieEV("3"));
        assertNotNull(NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=3028&par=2"));
        assertEquals("3", NVTKitModel.qryDeviceStatus().get("2005"));
        assertEquals("2", NVTKitModel.qryDeviceStatus().get("3028"));
        assertEquals("ADR820.V1.0", NVTKitModel.qryFWVersion());
    }

    @Test
    public void photoIsListedDownloadedFromARangeAndDeleted() throws Exception {
        // Taking a photo answers with a free picture count and adds exactly one file to the PHOTO
        // folder.
        assertNotNull(NVTKitModel.takePhoto().get("FREEPICNUM"));
        List<FileItem> files = NVTKitModel.getFileList().getFileItemList();
        assertEquals(1, files.size());
        String fpath = files.get(0).FPATH;
        assertEquals("A:\\ADR820\\PHOTO\\" + files.get(0).NAME, fpath);

        HttpURLConnection connection = (HttpURLConnection) new URL(
                fpath.replace("A:", "http://" + Util.getDeciceIP()).replace("\\", "/")).openConnection();
        // Asks for everything from byte 100 onward, so the server has to answer 206 with exactly
        // those bytes of the stored file.
        connection.setRequestProperty("Range", "bytes=100-");
        byte[] whole = Files.readAllBytes(new File(folder.getRoot(), "ADR820/PHOTO/" + files.get(0).NAME).toPath());
        try (InputStream in = connection.getInputStream()) {
            assertEquals(206, connection.getResponseCode());
            assertEquals(Arrays.toString(Arrays.copyOfRange(whole, 100, whole.length)), Arrays.toString(in.readAllBytes()));
        }

        // The delete call takes FPATH URL-encoded in ISO-8859-1, so the colon and backslashes are
        // sent as escapes.
        assertEquals("success", NVTKitModel.delFileFromUrl(URLEncoder.encode(fpath, "ISO-8859-1")));
        assertEquals(0, NVTKitModel.getFileList().getFileItemList().size());
    }

    @Test
    public void lostCameraIsReportedToTheListener() throws Exception {
        final String[] event = new String[1];
        // The listener is a Handler on the main looper, so its message is only seen when the test
        // idles that looper.
        NVTKitModel.setWifiEventListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                event[0] = msg.obj.toString();
            }
        });
        // The model is created with the app context after the listener is set; once the server
        // stops, a -1002 message should arrive within the loop below.
        new NVTKitModel(RuntimeEnvironment.getApplication());
        camera.stop();
        // There are at most 100 rounds of 100 ms, which gives the model's threads real time to run
        // before the main looper delivers the handler's message.
        for (int i = 0; i < 100 && event[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("-1002", event[0]);
        // With the camera gone, the version query returns null rather than throwing.
        assertNull(NVTKitModel.qryFWVersion());
    }
}
