/*
 * Drives the home screen's video page through AppHost, which runs the app against the camera model
 * named in its constructor, with a TemporaryFolder as the camera's card. Each test builds its own
 * host, and tearDown closes it. The app's answers are read in three ways:
 * NVTKitModel.qryDeviceStatus for the camera's side, the files the camera writes under
 * card/<model>/NORMAL or PHOTO, and the Robolectric shadows of views, media players, dialogs and
 * toasts. Clicks go through click, which lets the app settle before the next assertion runs.
 */
package com.philips.GoSure.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.PerspectiveStrategy;
import com.melsatra.insta360.sdk.render.view.PanoramaView;
import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.home.activity.InstaTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Quaternion;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The live view, recording, photos and the 360 controls, from the launcher against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    /**
     * A fresh folder for each test keeps the file counts asserted below independent of earlier
     * tests.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppHost host;

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the host is closed after every test either
        // way.
        host.close();
    }

    /**
     * Looks one command up in the camera's status map; the tests compare the result as a string,
     * for example "1" or "0" for command 2016, and a command absent from the map gives null.
     */
    private static String status(String cmd) {
        return NVTKitModel.qryDeviceStatus().get(cmd);
    }

    /** Sets a value the camera senses itself (a test's stand-in for the road). */
    private static void cameraSets(String cmd, int value) {
        // For cmd 8006 and value 59 the URL ends in &cmd=8006&par=59; the fatigue test relies on a
        // later call for the same command replacing the earlier value.
        NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=" + cmd + "&par=" + value);
    }

    /**
     * Sorts by File's natural order, which compares path names, so get(1) is the second name
     * alphabetically. The folder must already exist: listFiles returns null for a missing folder,
     * and Arrays.asList then throws.
     */
    private List<File> files(String folder) {
        List<File> files = new ArrayList<>(Arrays.asList(new File(card.getRoot(), folder).listFiles()));
        files.sort(null);
        return files;
    }

    /**
     * Reads back the drawable resource the view's background was created from, so the assertions
     * compare R.drawable ids rather than bitmaps.
     */
    private static int image(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Settling after the click lets the app's posted work and the camera's replies finish before
     * the caller asserts.
     */
    private void click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The live URL is registered with ShadowMediaPlayer before home opens, because the shadow
     * player needs media info for a source before it can play it; 60000 is the registered duration
     * in ms. Every player created is collected, and the wait is for the newest one to reach
     * STARTED.
     */
    @Test
    public void liveView820PlaysTheCameraStreamOnTheSurfaceWithPictureInPicture() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        String live = "http://127.0.0.1:" + host.camera.getPort() + "/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        HomeActivity home = host.home();
        host.settle();
        host.until(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);

        assertEquals(DataSource.toDataSource(live), players.get(players.size() - 1).getDataSource());
        assertEquals(View.VISIBLE, home.findViewById(R.id.surface).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.panorama_view).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_pip).getVisibility());
    }

    /**
     * The InstaTest screen is opened through an intent built from its class name. waitFor hands
     * back that activity, and its surfaceView is a PanoramaView whose renderer holds the source.
     */
    @Test
    public void panoramaScreenStartedByItsClassNamePlaysTheCameraAddress() throws Exception {
        host = new AppHost(card.getRoot(), "ADR920");
        host.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), InstaTest.class.getName()));
        Insta360PanoRenderer renderer = ((PanoramaView) host.waitFor(InstaTest.class).findViewById(R.id.surfaceView)).getRenderer();
        host.run(3000); // the stream starts 3 s on
        // The expected source is an rtsp address on the camera's local port with no path, unlike
        // the 820's http /live stream.
        assertEquals("rtsp://127.0.0.1:" + host.camera.getPort(), renderer.getSourceManager().getCurrentSource().getData());
    }

    /**
     * For the 920, home shows the panorama view instead of the surface, and the renderer's context
     * must belong to the app's own package.
     */
    @Test
    public void panorama920PlaysTheCameraAddressAndItsControlsChangeViewAndController() throws Exception {
        host = new AppHost(card.getRoot(), "ADR920");
        HomeActivity home = host.home();
        host.settle();
        Insta360PanoRenderer renderer = ((PanoramaView) home.findViewById(R.id.panorama_view)).getRenderer();

        assertEquals(View.VISIBLE, home.findViewById(R.id.panorama_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.surface).getVisibility());
        assertEquals("com.philips.GoSure", renderer.getContext().getPackageName());
        assertEquals("rtsp://127.0.0.1:" + host.camera.getPort(), renderer.getSourceManager().getCurrentSource().getData());

        // gyro or finger: each tap hands the view to the other controller
        View gesture = home.findViewById(R.id.button_gravity_and_finger);
        HeadTrackerController head = (HeadTrackerController) renderer.getControllerManager().getControllerByClass(HeadTrackerController.class);
        GestureController finger = (GestureController) renderer.getControllerManager().getControllerByClass(GestureController.class);
        // The taps start from whatever the initial state is. After each one, exactly one of the
        // two controllers is enabled, and the button shows headtrack_button while the head tracker
        // is on and gesture_button otherwise.
        for (int i = 0; i < 2; i++) {
            click(home, R.id.button_gravity_and_finger);
            assertEquals(!head.isEnabled(), finger.isEnabled());
            assertEquals(head.isEnabled() ? R.drawable.headtrack_button : R.drawable.gesture_button, image(gesture));
        }

        // the camera's mounting direction: 20 turns the picture over once, 21 turns it back
        Quaternion upright = renderer.getRenderModel().getLayerAt(2).getOrientation().clone();
        NVTKitModel.post("20");
        host.settle();
        Quaternion turned = renderer.getRenderModel().getLayerAt(2).getOrientation().clone();
        assertEquals(Math.PI, upright.angleBetween(turned), 1e-6);
        // A second "20" must leave the picture as already turned rather than flip it back, so
        // repeating the message is expected to change nothing.
        NVTKitModel.post("20");
        host.settle();
        assertTrue(turned.equals(renderer.getRenderModel().getLayerAt(2).getOrientation(), 1e-9));
        NVTKitModel.post("21");
        host.settle();
        assertTrue(upright.equals(renderer.getRenderModel().getLayerAt(2).getOrientation(), 1e-9));

        // the view strategy cycles little star, perspective, fisheye, the button showing the one applied
        Map<Integer, Object> strategies = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            click(home, R.id.button_change_strategy);
            strategies.put(image(home.findViewById(R.id.button_change_strategy)), renderer.getRenderEffectStrategy());
        }
        // Little star and fisheye both use LittleStarStrategy, so only the not-equals check below
        // tells them apart, as separate instances.
        assertEquals(LittleStarStrategy.class, strategies.get(R.drawable.littlestar_button).getClass());
        assertEquals(PerspectiveStrategy.class, strategies.get(R.drawable.perspective_button).getClass());
        assertEquals(LittleStarStrategy.class, strategies.get(R.drawable.fisheye_button).getClass());
        assertNotEquals(strategies.get(R.drawable.littlestar_button), strategies.get(R.drawable.fisheye_button));
    }

    /**
     * Opening home on the 820 starts a recording: status 2016 reads "1", NORMAL holds one file,
     * and the button shows video_start. The first tap stops it (2016 reads "0") and hides the
     * indicator. The second tap starts recording again and adds a second file.
     */
    @Test
    public void recordingStartsOnShowAndTheButtonStopsAndRestartsIt() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        HomeActivity home = host.home();
        host.settle();
        assertEquals("1", status("2016"));
        assertEquals(1, files("ADR820/NORMAL").size());
        assertEquals(R.drawable.video_start, image(home.findViewById(R.id.button_record)));
        View indicator = home.findViewById(R.id.image_onRecord);
        host.until(() -> indicator.getVisibility() == View.VISIBLE);

        click(home, R.id.button_record);
        assertEquals("0", status("2016"));
        // A length above zero shows that the stopped recording was written out, not only created.
        assertTrue(files("ADR820/NORMAL").get(0).length() > 0);
        assertEquals(R.drawable.video_stop, image(home.findViewById(R.id.button_record)));
        host.until(() -> indicator.getVisibility() != View.VISIBLE);

        click(home, R.id.button_record);
        assertEquals("1", status("2016"));
        assertEquals(2, files("ADR820/NORMAL").size());
        assertEquals(R.drawable.video_start, image(home.findViewById(R.id.button_record)));
    }

    /**
     * The first photo is taken while the recording started on show is running, and it lands in
     * PHOTO. After the record tap stops that recording, the same button only shows the
     * fragment_toast toast and the count stays at 1. The capture button then works without a
     * recording and brings the count to 2.
     */
    @Test
    public void photosWhileRecordingAndFromTheCaptureButtonLandInTheCameraPhotoFolder() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        HomeActivity home = host.home();
        host.settle();

        click(home, R.id.button_pic_on_record);
        assertEquals(1, files("ADR820/PHOTO").size());
        assertEquals(View.GONE, home.findViewById(R.id.layout_blank).getVisibility());

        click(home, R.id.button_record);
        click(home, R.id.button_pic_on_record);
        assertEquals(home.getString(R.string.fragment_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(1, files("ADR820/PHOTO").size());

        click(home, R.id.button_capture);
        assertEquals(2, files("ADR820/PHOTO").size());
    }

    /**
     * Choosing race in the record-mode dialog sets 8005 to "2", stops the recording (2016 reads
     * "0") and opens a dialog titled string_start_notice. Choosing normal sets 8005 back to "0"
     * and starts a new recording, which is why NORMAL then holds two files.
     */
    @Test
    public void recordMode920StopsRecordingForRaceAndRestartsItForNormal() throws Exception {
        host = new AppHost(card.getRoot(), "ADR920");
        HomeActivity home = host.home();
        host.settle();
        assertEquals("1", status("2016"));

        click(home, R.id.button_record_mode);
        // The dialog rows are clicked directly rather than through click(), so settle() is called
        // by hand afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.tx_race).performClick();
        host.settle();
        assertEquals("2", status("8005"));
        assertEquals("0", status("2016"));
        assertEquals(home.getString(R.string.string_start_notice),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(R.drawable.video_stop, image(home.findViewById(R.id.button_record)));

        click(home, R.id.button_record_mode);
        ShadowDialog.getLatestDialog().findViewById(R.id.tx_normal).performClick();
        host.settle();
        assertEquals("0", status("8005"));
        assertEquals("1", status("2016"));
        assertEquals(2, files("ADR920/NORMAL").size());
    }

    /**
     * The first pip tap takes 3028 to "0" and the second brings it back to "1". Full screen
     * requests orientation 0, which is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, and swaps the
     * bottom bar for the full-screen controls. Back requests 1, portrait, and restores the bar
     * without finishing the activity.
     */
    @Test
    public void pictureInPicture820AndFullScreenAndBack() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        HomeActivity home = host.home();
        host.settle();

        click(home, R.id.button_pip);
        assertEquals("0", status("3028"));
        click(home, R.id.button_pip);
        assertEquals("1", status("3028"));

        click(home, R.id.button_fullscreen);
        assertEquals(0, home.getRequestedOrientation());
        assertEquals(View.GONE, home.findViewById(R.id.ll_bottom_home).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.fullscreen_control).getVisibility());
        host.back();
        assertEquals(1, home.getRequestedOrientation());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_bottom_home).getVisibility());
        assertFalse(home.isFinishing());
    }

    /**
     * 8007 is set to 1 and 8006 to 59 before home opens, so the label is visible on first show.
     * Each round sets 8006, advances the main looper by one minute so the app's periodic read
     * runs, and then checks the text and colour. 59 takes the first colour, 60 and 79 share the
     * second, and 80 takes the third, which checks both edges of the middle band.
     */
    @Test
    public void fatigue920IsShownInTheColourOfItsLevelAndFollowedEveryMinute() throws Exception {
        host = new AppHost(card.getRoot(), "ADR920");
        cameraSets("8007", 1);
        cameraSets("8006", 59);
        HomeActivity home = host.home();
        host.settle();
        TextView fatigue = (TextView) home.findViewById(R.id.fatigue_warning);
        assertEquals(View.VISIBLE, fatigue.getVisibility());

        int[][] levels = {{59, Color.parseColor("#52c849")}, {60, Color.parseColor("#dfdc00")},
                {79, Color.parseColor("#dfdc00")}, {80, Color.parseColor("#e63838")}};
        for (int[] level : levels) {
            cameraSets("8006", level[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            host.settle();
            assertEquals(String.valueOf(level[0]), fatigue.getText().toString());
            assertEquals(level[1], fatigue.getCurrentTextColor());
        }
    }

    /**
     * The two start/stop pairs before home leave two finished files, and opening home starts a
     * third, which the strip must leave out. The newer finished file, get(1) in name order, gets a
     * decoded frame registered for its URL on the camera so that its thumbnail can load.
     */
    @Test
    public void stripShowsTheLastRecordingsAfterTheFilesTabAndOffersTheirMenu() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        for (int i = 0; i < 2; i++) {
            NVTKitModel.recordStart();
            NVTKitModel.recordStop();
        }
        // the frame the phone's decoder takes from the newer one
        String second = files("ADR820/NORMAL").get(1).getName();
        // The frame is registered at time 1 with empty metadata; a 16x9 bitmap is enough to give
        // the ImageView a drawable.
        ShadowMediaMetadataRetriever.addFrame("http://127.0.0.1:" + host.camera.getPort() + "/ADR820/NORMAL/" + second,
                new HashMap<String, String>(), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        HomeActivity home = host.home();
        host.settle();
        assertEquals(3, files("ADR820/NORMAL").size());

        // Fragment 0 is cast to VideoFragment. Switching to the rb_main_bottom_pice tab and back
        // must hide it and then show it again, and the strip is checked after that round trip.
        VideoFragment video = (VideoFragment) home.getSupportFragmentManager().getFragments().get(0);
        click(home, R.id.rb_main_bottom_pice);
        assertTrue(video.isHidden());
        click(home, R.id.rb_main_bottom_video);
        assertFalse(video.isHidden());

        // newest first, without the one being recorded, with its thumbnail kept on the phone
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_last_1).getVisibility());
        // The label is "At " followed by characters 10–11 and 12–13 of the file name, joined by a
        // colon. For the newest entry, the thumbnail must also be saved under
        // Util.local_thumbnail_path with the video's name.
        assertEquals("At " + second.substring(10, 12) + ":" + second.substring(12, 14),
                ((TextView) home.findViewById(R.id.text_video_time1)).getText().toString());
        ImageView thumbnail = (ImageView) home.findViewById(R.id.img_main_1);
        host.until(() -> thumbnail.getDrawable() != null);
        assertTrue(new File(Util.local_thumbnail_path, second).isFile());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_last_2).getVisibility());
        // Two finished recordings fill rl_last_1 and rl_last_2, while rl_last_3 stays INVISIBLE
        // and so keeps its space in the layout.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.rl_last_3).getVisibility());

        // Tapping a strip entry opens a list dialog with a single item, the download string.
        click(home, R.id.rl_last_1);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ls_dialog);
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(home.getString(R.string.string_download), menu.getAdapter().getItem(0));
    }
}
