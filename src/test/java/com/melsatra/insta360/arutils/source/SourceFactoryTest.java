/*
 * Checks how SourceFactory sorts an address into an image, a video or a live stream, and how an
 * offset string becomes FishEyeMode lens data for a source. A local photo path, an http mp4
 * address and an rtsp address each get a type, while an ftp address gives no source at all.
 */
package com.melsatra.insta360.arutils.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sources as the app makes them: the kind from the address, the lenses from the offset string. */
@RunWith(RobolectricTestRunner.class)
public class SourceFactoryTest {

    /**
     * Fields are split on underscores and start with a lens count of 2; the assertions below read
     * the second lens's centre, radius and roll from its group and get 3040 and 1520 back as its
     * original width and height.
     */
    private static final String OFFSET_920 =
            "2_744.821_745.170_765.950_0.000_0.000_90.000_738.431_2280.440_751.370_0.000_0.000_90.830_3040_1520_1026";

    @Test
    public void tellsImageVideoAndLiveStreamApart() {
        assertEquals(SOURCE_TYPE.IMAGE, SourceFactory.create("/sdcard/ADR920/PHOTO/a.JPG").getType());
        // The query string after ".mp4" does not stop the address from being taken as a video.
        assertEquals(SOURCE_TYPE.VIDEO, SourceFactory.create("http://127.0.0.1/ADR920/NORMAL/b.mp4?x=1").getType());
        assertEquals(SOURCE_TYPE.LIVE_STREAM, SourceFactory.create("rtsp://127.0.0.1").getType());
        assertNull(SourceFactory.create("ftp://127.0.0.1/c.mp4"));
        assertNull(SourceFactory.createSourceFromResource(1, OFFSET_920, null));
    }

    @Test
    public void parsesTheOffsetString() {
        // The two-argument create attaches the offset, so hasOffset is true and getTextureVO
        // returns the parsed mode, which equals a fresh parse of the same string.
        ISource source = SourceFactory.create("rtsp://127.0.0.1", OFFSET_920);
        assertTrue(source.hasOffset());
        FishEyeMode mode = source.getTextureVO();
        assertEquals(2, mode.getLensCount());
        // Lenses are indexed from 0, so index 1 is the second group of values in the string.
        IFishEyeLens back = mode.getLens(1);
        assertEquals(738.431f, back.getCenterX(), 1e-3);
        assertEquals(2280.44f, back.getCenterY(), 1e-3);
        assertEquals(751.37f, back.getCenterR(), 1e-3);
        assertEquals(90.83f, back.getRollAngle(), 1e-3);
        assertEquals(3040, back.getOriginWidth());
        assertEquals(1520, back.getOriginHeight());
        assertEquals(mode, FishEyeMode.parseOffset(OFFSET_920));

        // Text that is no offset leaves the source on the default lenses.
        assertNull(FishEyeMode.parseOffset("2_oops"));
        ISource plain = SourceFactory.create("rtsp://127.0.0.1", "2_oops");
        assertEquals(FishEyeMode.parseOffset(Source.DEFAULT_OFFSET), plain.getTextureVO());
    }
}
