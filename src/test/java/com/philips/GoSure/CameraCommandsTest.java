/*
 * Starts a local CameraServer for the ADR920 model on a temporary card folder and points the
 * camera address property at its port. It then checks that CameraCommands.setPowerSaving(true)
 * returns "success" and leaves status key 8013 at "1". With the server stopped, the same call
 * returns null instead of throwing.
 */
package com.philips.GoSure;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.CameraServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraCommandsTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void headlightWarningReachesTheCameraAndAnUnreachableCameraGivesNull() throws Exception {
        CameraServer camera = new CameraServer(card.getRoot(), "ADR920");
        System.setProperty(Util.CAMERA_PROPERTY, "127.0.0.1:" + camera.getPort());
        try {
            assertEquals("success", CameraCommands.setPowerSaving(true));
            assertEquals("1", NVTKitModel.qryDeviceStatus().get("8013"));
        } finally {
            camera.stop();
        }
        // This runs after the finally block has stopped the server, so nothing is listening at the
        // address the property still names.
        assertNull(CameraCommands.setPowerSaving(false));
    }
}
