/*
 * Tests FileUploader against a loopback HttpServer that records each request body and answers with
 * a fixed XML reply. The uploader is built over a small firmware file in a temporary folder, and
 * its listener appends success or failure to outcomes. One test calls upload directly and inspects
 * the multipart body. The other starts the upload with start2 and pumps the main looper until an
 * outcome arrives, then counts the posts.
 */
package com.philips.GoSure.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Filled on the server's handler thread, with each add synchronized on the list itself.
     */
    private final List<String> bodies = new ArrayList<>();
    private final List<String> outcomes = new ArrayList<>();

    /** A loopback server that keeps each posted body and answers with the given reply. */
    private String serve(final String reply) throws Exception {
        // Port 0 lets the system choose a free port, and the returned URL uses it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                // Reads the whole body before replying, so the recorded text is the complete post.
                for (int b; (b = in.read()) != -1; ) body.write(b);
                synchronized (bodies) {
                    bodies.add(body.toString("UTF-8"));
                }
                byte[] out = reply.getBytes("UTF-8");
                // Declaring the exact length sends the reply as a plain body of that size.
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // The root context takes any path, so /upload reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @After
    public void stop() {
        // server stays null if a test fails before serve runs.
        if (server != null) server.stop(0);
    }

    private FileUploader uploader(String url) throws Exception {
        // Named FW920.bin, which the first test expects to find as the part's filename.
        File fw = tmp.newFile("FW920.bin");
        FileWriter w = new FileWriter(fw);
        w.write("firmware-bytes");
        w.close();
        return new FileUploader(url, fw.getPath(), new FileUploader.UploadListener() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onFailure(Exception e) {
                outcomes.add("failure");
            }
        });
    }

    @Test
    public void postsTheFileAsPhotoPartAndSucceedsOnStatusZero() throws Exception {
        String url = serve("<Function><Status>0</Status></Function>");
        FileUploader up = uploader(url);
        // upload finishes on the calling thread here, since outcomes is checked right after
        // without waiting.
        up.upload(url, new File(tmp.getRoot(), "FW920.bin").getPath());
        assertEquals("[success]", outcomes.toString());
        String body = bodies.get(0);
        assertTrue(body, body.contains("name=\"photo\";filename=\"FW920.bin\""));
        // The file content must sit between the part header's blank line and the closing boundary.
        assertTrue(body, body.contains("\r\n\r\nfirmware-bytes\r\n--========7d4a6d158c9--"));
    }

    @Test
    public void retriesThreeTimesThenFails() throws Exception {
        String url = serve("<Function><Status>-1</Status></Function>");
        uploader(url).start2();
        // retries are started through a main-looper handler
        for (int i = 0; i < 1000 && outcomes.isEmpty(); i++) {
            Thread.sleep(10);
            // idle runs the retries posted to the main looper, and the sleep gives the upload work
            // time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[failure]", outcomes.toString());
        assertEquals(4, bodies.size());
    }
}
