/*
 * Drives the panoramic viewer under Robolectric, with no GL surface. Every test goes through
 * open(), which fills the intent extras the way the app's callers do and builds and resumes the
 * activity. It then alternates two steps: running the renderer's queued GL-thread tasks by
 * reflection, and idling the main looper, so work the two threads hand each other gets done. setUp
 * first turns statistics reporting off and writes Rajawali's cached GL capabilities, so Rajawali
 * queries EGL for nothing. The tests then act on the views and check the renderer's player
 * delegate, render model, controllers, strategy and screen, plus the latest toast.
 */
package com.philips.GoSure.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.controller.IPanoController;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.PerspectiveStrategy;
import com.melsatra.insta360.sdk.render.view.PanoramaView;
import com.melsatra.insta360.sdk.statistics.StatisticsReporter;
import com.ntk.util.Util;
import com.philips.GoSure.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.Capabilities;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The 360 viewer opened as the app opens a 920 file. Its GL thread never gets a surface here:
 * the test runs the renderer's GL-thread tasks itself, with GL calls doing nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayActivityVRTest.EmptyGlStrings.class)
public class VideoPlayActivityVRTest {

    /** Rajawali reads the GL extensions as a string; GL answers none here. */
    @Implements(GLES20.class)
    public static class EmptyGlStrings extends ShadowGLES20 {
        /**
         * Every query name gets the same answer, so the vendor, renderer and version strings read
         * as empty as well as the extension list.
         */
        @Implementation
        protected static String glGetString(int name) {
            return "";
        }
    }

    /**
     * Set by open(); each test opens one viewer, except the missing-file test, which opens a
     * second one after the first.
     */
    private VideoPlayActivityVR activity;
    /**
     * Taken from the PanoramaView with id surfaceView, so it is the renderer the activity itself
     * drives.
     */
    private Insta360PanoRenderer renderer;

    @Before
    public void setUp() throws Exception {
        // Turned off before any viewer is built, so no test reaches the reporter.
        StatisticsReporter.setEnabled(false);
        // The phone's GL is ES 2 (Rajawali would ask EGL, which does not run here).
        set("mGLESMajorVersion", 2);
        set("sGLChecked", true);
    }

    /**
     * Writes a static field of Rajawali's Capabilities by reflection. The null target works only
     * because both fields are static, and a renamed field makes getDeclaredField throw, so every
     * test fails in setUp.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = Capabilities.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Opens the viewer with the extras GalleryAdapter gives a 920 video or photo, or with the URL
     * alone as the camera's file lists give it.
     */
    private void open(String url, boolean jpg) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("url", url);
        // A photo gets name, position and jpg as the gallery passes them. A video gets local only
        // when its URL is not http, so a camera URL arrives with the url extra alone.
        if (jpg) {
            extras.putString("name", new File(url).getName());
            extras.putInt("position", 0);
            extras.putBoolean("jpg", true);
        } else if (!url.startsWith("http")) {
            extras.putBoolean("local", true);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivityVR.class).putExtras(extras);
        // setup() takes the activity through create, start and resume, so playback or image
        // loading has begun before the first GL tasks run.
        activity = Robolectric.buildActivity(VideoPlayActivityVR.class, intent).setup().get();
        renderer = ((PanoramaView) activity.findViewById(R.id.surfaceView)).getRenderer();
        // The first pass runs what creation queued for the GL thread. The half second on the main
        // looper lets posted and delayed work run, and that work can queue more GL tasks, which
        // the second pass takes.
        runGlTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        runGlTasks();
    }

    private void runGlTasks() throws Exception {
        // performFrameTasks is not public in Rajawali's Renderer, so it is called by reflection;
        // it runs the queued GL tasks on the test thread, and the main looper is then idled for
        // anything they posted.
        Method performFrameTasks = Renderer.class.getDeclaredMethod("performFrameTasks");
        performFrameTasks.setAccessible(true);
        performFrameTasks.invoke(renderer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void videoPlaysPausesSeeksAndPlaysAgainAfterItsEnd() throws Exception {
        String url = Util.local_movie_path + "/ADR_920_2018_0101_120000_001.MP4";
        // MediaInfo(10000, 0) gives the clip a 10 000 ms length and no preparation delay, which is
        // why the length label reads 00:10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        open(url, false);
        PlayerDelegate player = renderer.getTextureHolder().getPlayerDelegate();
        assertTrue(player.isPlaying());
        assertEquals("00:10", text(R.id.textView_length));

        View play = activity.findViewById(R.id.button_play);
        // The video is playing after open, so this first click pauses it.
        play.performClick();
        assertFalse(player.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.seekBar_videotime);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it itself to make
        // the activity seek as a finished drag would.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        play.performClick();
        // One simulated second of play after the seek; the asserts pin the time label and the
        // progress the activity shows at that moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isPlaying());
        assertEquals("00:05", text(R.id.textView_time));
        assertEquals(59, seekBar.getProgress());

        // From the seek near 5 s, one second and then five more reach 11 s, past the 10 s end.
        // Playback has therefore finished, the time label is back at 00:00, and a click starts it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(player.isPlaying());
        assertEquals("00:00", text(R.id.textView_time));
        play.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aVideoOnTheCameraPlaysButCannotBeSeeked() throws Exception {
        // An http URL makes open() pass the url extra alone, as the camera's lists do.
        String url = "http://" + Util.getDeciceIP() + "/ADR920/NORMAL/2018_0101_120000_001.MP4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        open(url, false);
        PlayerDelegate player = renderer.getTextureHolder().getPlayerDelegate();
        assertTrue(player.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seekBar_videotime);
        // A tap at 90% of the bar's width, down and up 50 ms apart; a position still under 1000 ms
        // shows no seek reached the player.
        float x = seekBar.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void viewModesGyroOrFingerAndTheDirectionFlip() throws Exception {
        String url = Util.local_movie_path + "/ADR_920_2018_0101_120000_003.MP4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        open(url, false);
        activity.findViewById(R.id.button_play).performClick();
        View view = activity.findViewById(R.id.surfaceView);
        long t = SystemClock.uptimeMillis();
        // One down and four moves of 50 px each, 20 ms apart, drag 200 px to the right.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + 50 * i, 100, 0));
        }
        // A quaternion with w at 1 is no rotation, so w below 0.999 shows the drag turned layer 0.
        assertTrue(renderer.getRenderModel().getLayerAt(0).getOrientation().w < 0.999);
        activity.findViewById(R.id.button_change_direction).performClick();
        // A unit quaternion with x at ±1 has w at 0, a half turn about the x axis, so the
        // direction button flipped layer 2.
        assertEquals(1, Math.abs(renderer.getRenderModel().getLayerAt(2).getOrientation().x), 1e-9);

        IPanoController head = renderer.getControllerManager().getControllerByClass(HeadTrackerController.class);
        IPanoController finger = renderer.getControllerManager().getControllerByClass(GestureController.class);
        View gravity = activity.findViewById(R.id.button_gravity_and_finger);
        // The first click turns the head tracker on and the gesture controller off; the second
        // turns them back.
        gravity.performClick();
        assertTrue(head.isEnabled() && !finger.isEnabled());
        gravity.performClick();
        assertTrue(!head.isEnabled() && finger.isEnabled());

        View strategy = activity.findViewById(R.id.button_change_strategy);
        // Four clicks walk through little star, perspective, the VR screen and back to the normal
        // screen. On the VR screen the gravity button is hidden and the head tracker forced on,
        // and leaving it restores finger control.
        strategy.performClick();
        assertTrue(renderer.getRenderEffectStrategy() instanceof LittleStarStrategy);
        strategy.performClick();
        assertTrue(renderer.getRenderEffectStrategy() instanceof PerspectiveStrategy);
        strategy.performClick();
        assertEquals(BaseScreen.TYPE_VR, renderer.getRenderScreen().getScreenType());
        assertEquals(View.GONE, gravity.getVisibility());
        assertTrue(head.isEnabled() && !finger.isEnabled());
        strategy.performClick();
        assertEquals(BaseScreen.TYPE_NORMAL, renderer.getRenderScreen().getScreenType());
        assertEquals(View.VISIBLE, gravity.getVisibility());
        assertTrue(!head.isEnabled() && finger.isEnabled());

        // One short tap hides the controls shown since the video opened.
        t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart count as a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayout3).getVisibility());
    }

    @Test
    public void photoOpensAsAnImageWithoutPlayerControls() throws Exception {
        File photo = new File(Util.local_photo_path, "ADR_920_2018_0101_120000_002.JPG");
        // The app's photo folder may not exist yet in this run, so it is made first.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64 by 32 JPEG, so the texture width checked below must come from decoding this
            // file.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(photo.getPath(), true);
        assertEquals(SOURCE_TYPE.IMAGE, renderer.getSourceManager().getCurrentSource().getType());
        assertEquals(64, ((Texture) renderer.getTextureHolder().getTexture()).getWidth());
        // A photo still has a player delegate, which must stay idle.
        assertFalse(renderer.getTextureHolder().getPlayerDelegate().isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayout3).getVisibility());
        // Null shows no error toast was raised while loading the photo.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFileShowsTheLoadError() throws Exception {
        String video = Util.local_movie_path + "/ADR_920_gone.MP4";
        // The shadow player throws FileNotFoundException when given this path, as a deleted file
        // would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video), new FileNotFoundException(video));
        open(video, false);
        assertEquals("Can't play this video.", ShadowToast.getTextOfLatestToast());
        assertFalse(renderer.getTextureHolder().getPlayerDelegate().isPlaying());

        // Reset so the next assertion can only see a toast raised by the photo. The photo path is
        // never written, and the viewer gives the same text for a missing photo.
        ShadowToast.reset();
        open(Util.local_photo_path + "/ADR_920_gone.JPG", true);
        assertEquals("Can't play this video.", ShadowToast.getTextOfLatestToast());
    }
}
