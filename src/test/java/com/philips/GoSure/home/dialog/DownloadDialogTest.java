/*
 * Runs DownloadDialog against a loopback HTTP server. firmware() starts the server, writes a
 * one-record JSON file, points the cloud-data system property at it and reads the record back
 * through DaoFactory. download() then builds the dialog and polls the main looper until the
 * callback fires or about three seconds pass. stop() clears the property and the server after each
 * test.
 */
package com.philips.GoSure.home.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.orm.dao.DaoFactory;
import com.philips.GoSure.upload.FileInfo;
import com.philips.GoSure.upload.UploadCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Number of onUploadFinished calls; zero after download() means the dialog never reported
     * success within the wait.
     */
    private int finished;

    @After
    public void stop() {
        System.clearProperty("gosure.cloud.data");
        if (server != null) server.stop(0);
    }

    /** The firmware record, as the OTA check reads it from the cloud, pointing at a loopback server. */
    private FileInfo firmware(String name) throws Exception {
        // 3000 bytes counting 0 to 255 over and over, as the cast wraps each index.
        final byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.sendResponseHeaders(200, image.length);
                OutputStream os = ex.getResponseBody();
                os.write(image);
                os.close();
            }
        });
        server.start();
        File data = tmp.newFile("cloud.json");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw";
        // The name goes in unescaped, so a name passed here must hold no quote or backslash.
        Files.write(data.toPath(), ("{\"_File\":[{\"name\":\"" + name + "\",\"path\":\"" + url + "\"}]}").getBytes("UTF-8"));
        System.setProperty("gosure.cloud.data", data.getPath());
        List<FileInfo> files = DaoFactory.of(FileInfo.class).findAll();
        return files.get(0);
    }

    private void download(FileInfo info) throws Exception {
        // The dialog is only constructed; the wait below relies on construction starting the
        // download.
        new DownloadDialog(RuntimeEnvironment.getApplication(), info, new UploadCallback() {
            @Override
            public void onUploadFinished() {
                finished++;
            }
        });
        // Up to 300 rounds of a 10 ms sleep plus a main-looper idle, which delivers callbacks
        // posted to the main thread.
        for (int i = 0; i < 300 && finished == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsTheFirmwareIntoGoSureOta() throws Exception {
        download(firmware("FW920.bin"));
        assertEquals(1, finished);
        File saved = new File(Environment.getExternalStorageDirectory(), "GoSureOTA/FW920.bin");
        assertEquals(3000, saved.length());
    }

    @Test
    public void refusesANameOutsideTheFolder() throws Exception {
        // Resolved against the folder, the name points one level up; the test expects no callback
        // and no file at the storage root.
        download(firmware("../escape.bin"));
        assertEquals(0, finished);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.bin").exists());
    }
}
