/*
 * Checks that a Request put in an Intent as a serializable extra keeps all its fields after the
 * intent is written to a Parcel and rebuilt from it.
 */
package com.melsatra.insta360.export.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;

/** A video request as the gallery builds it, through the parcel that carries it to the service. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void galleryRequestSurvivesTheIntentParcel() {
        Request request = new Request(102);
        request.setOutput("/sdcard/export/a.mp4");
        request.setInput("/sdcard/movie/a.mp4");
        request.setBitrate(20000000);
        request.setHeight(1440);
        request.setColor(0xFF000000);
        Matrix4 matrix4 = new Matrix4();
        // A 180 degree turn about Y makes the matrix differ from the identity, so the round trip
        // is checked on real values.
        matrix4.rotate(Vector3.Axis.Y, 180.0);
        request.setPostMatrix(matrix4);

        Intent intent = new Intent().putExtra("request", request);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading has to start again at position 0, where writing began, or the rebuilt intent
        // would be read from the end of the data.
        parcel.setDataPosition(0);
        Request back = (Request) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("request");
        parcel.recycle();

        assertEquals(102, back.getType());
        assertEquals("/sdcard/movie/a.mp4", back.getInput());
        assertEquals("/sdcard/export/a.mp4", back.getOutput());
        assertEquals(20000000, back.getBitrate());
        assertEquals(1440, back.getHeight());
        // 0xFF000000 is a negative int, and it has to come back unchanged.
        assertEquals(0xFF000000, back.getColor());
        assertArrayEquals(matrix4.getDoubleValues(), back.getPostMatrix().getDoubleValues(), 1e-9);
        // The pre matrix was never set, so it comes back null.
        assertEquals(null, back.getPreMatrix());
    }
}
