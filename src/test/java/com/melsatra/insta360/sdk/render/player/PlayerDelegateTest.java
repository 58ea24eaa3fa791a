/*
 * Plays a clip through PlayerDelegate using the MediaPlayer player from DefaultPlayerFactory,
 * backed by Robolectric's ShadowMediaPlayer. The renderer callback and the delegate's prepared
 * listener both record events, which shows the order in which preparation reaches them. The test
 * then checks start, pause and seek against the player's state.
 */
package com.melsatra.insta360.sdk.render.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A clip played through the factory's MediaPlayer player, driven as the 360 screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDelegateTest {

    @Test
    public void preparesStartsPausesAndSeeks() throws Exception {
        String clip = "/sdcard/ADR920/NORMAL/clip.mp4";
        // The source has to be registered with ShadowMediaPlayer before setDataSource; this one
        // lasts 10000 ms and has a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(10000, 0));
        final List<String> events = new ArrayList<>();
        PlayerCallback renderer = new PlayerCallback() {
            public void onPlayerPrepareOK() {
                events.add("renderer prepared");
            }

            public void onPlayerError(int what, int extra) {
                events.add("error " + what);
            }

            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        PlayerDelegate delegate = new PlayerDelegate();
        // The player is made around the renderer callback and the delegate wraps it, and the
        // delegate's listener is set before the data source so that the prepared event reaches it.
        delegate.setPlayer(new IPlayerFactory.DefaultPlayerFactory(IPlayerFactory.DefaultPlayerFactory.TYPE_MEDIAPLAYER).makePlayer(renderer));
        delegate.setOnPreparedListener(new ISurfacePlayer.OnPreparedListener() {
            public void onPrepared(ISurfacePlayer player) {
                events.add("app prepared");
            }
        });

        delegate.getPlayer().setDataSource(clip);
        // Preparation finishes on the main looper, so nothing is recorded until the looper is
        // idled, and the renderer is told before the app's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[renderer prepared, app prepared]", events.toString());

        delegate.start();
        assertTrue(delegate.isPlaying());
        assertEquals(10000, delegate.getDuration());
        delegate.pause();
        assertFalse(delegate.isPlaying());
        delegate.seekTo(4000);
        // The seek also finishes through the main looper, and after that the position reads 4000
        // even though playback is paused.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, delegate.getCurrentPosition());
        delegate.start();
        assertTrue(delegate.isPlaying());
    }
}
