/*
 * Drives one export through ExportManager and ExportService under Robolectric. Once it is
 * registered and has a listener, the manager turns an enqueued Request into a service start, and
 * the test then builds and runs that service by hand. The listener records each error as
 * "id:code", and the test waits in real time while idling the main looper, because the report
 * arrives asynchronously through it.
 */
package com.melsatra.insta360.export.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An export enqueued as the gallery does it, run by the service, ending at the listener. */
@RunWith(RobolectricTestRunner.class)
public class ExportManagerTest {

    @Test
    public void missingInputReportsAnErrorToTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saved so the finally block can put it back, since running the service may replace the
        // default uncaught exception handler, and that change would otherwise carry into later
        // tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        ExportManager manager = new ExportManager(app);
        manager.register();
        manager.setOnExportListener(new OnExportListener() {
            @Override
            public void onCancel(String id) {
            }

            @Override
            public void onComplete(String id) {
            }

            @Override
            public void onError(String id, int error) {
                errors.add(id + ":" + error);
            }

            @Override
            public void onProgress(String id, int progress) {
            }
        });
        // The input path names no file in the cache directory, so the export cannot succeed.
        Request request = new Request(100);
        request.setInput(app.getCacheDir() + "/missing.jpg");
        request.setOutput(app.getCacheDir() + "/out.jpg");
        request.setHeight(1440);
        // enqueue returns the id the listener later reports with, and it only starts ExportService
        // through an intent, which is captured below.
        String id = manager.enqueue(request);

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ExportService.class.getName(), intent.getComponent().getClassName());
        try {
            // Robolectric does not run started services, so the service is built from the captured
            // intent and given a start command with flags 0 and start id 1.
            ExportService service = Robolectric.buildService(ExportService.class, intent).create().startCommand(0, 1).get();
            // until the service has stopped itself too: its last post must not reach the next test
            for (int i = 0; i < 100 && (errors.isEmpty() || !shadowOf(service).isStoppedBySelf()); i++) {
                // There are at most 100 rounds of 50 ms, about 5 s in all, and each lets the
                // worker threads run before the main looper delivers what they posted.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The compose engine's native libraries are missing, so the task ends in error 999.
        assertEquals(Collections.singletonList(id + ":999"), errors);
    }
}
