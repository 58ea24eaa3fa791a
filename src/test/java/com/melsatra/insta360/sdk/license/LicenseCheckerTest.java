/*
 * Shows that building Insta360PanoRenderer checks the context's package name. The test
 * application's package passes and gets a renderer with an id, while a wrapper that reports a
 * different name makes the constructor throw a RuntimeException with a fixed message.
 */
package com.melsatra.insta360.sdk.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The renderer runs the licence check: it is built for the app's package and refused for another. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void rendererIsBuiltOnlyForTheAppsPackage() {
        Context app = RuntimeEnvironment.getApplication();
        // Pins the package the check accepts, so a change to the test application's id shows up
        // here first.
        assertEquals("com.philips.GoSure", app.getPackageName());
        assertNotNull(new Insta360PanoRenderer(app).getId());

        // Only getPackageName is overridden, and every other call goes through to the application.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.philips.GoSureX";
            }
        };
        try {
            new Insta360PanoRenderer(other);
            fail("renderer built for another package");
        } catch (RuntimeException e) {
            assertEquals("local take license has failed!", e.getMessage());
        }
    }
}
