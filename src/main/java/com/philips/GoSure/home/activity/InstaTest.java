/*
 * Plays a live panoramic stream from the device in a view as wide as the screen and half as tall.
 * setupPanorama builds the renderer from a fish-eye stitch strategy, a MediaPlayer-based player
 * factory, a spherical model and a double screen, then registers a head-tracker and a gesture
 * controller. A delayed task starts an RTSP source at the stored device address after 3 s, and the
 * player starts itself once prepared. A second task hands the model's camera and holders to the
 * controllers after 10 s. onDestroy drops the pending tasks and destroys the renderer.
 */
package com.philips.GoSure.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.view.PanoramaView;
import com.ntk.util.Util;
import com.philips.GoSure.R;
import com.philips.GoSure.ui.base.BaseActivity;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class InstaTest extends BaseActivity {

    private Insta360PanoRenderer panoRenderer;
    private PanoramaView panoramaView;
    private boolean playerPrepared;
    private DoubleScreen doubleScreen;
    private RenderModel renderModel;

    private GestureController gestureController;
    private HeadTrackerController headTrackerController;
    private Handler handler;
    
    private void setupPanorama() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The height is half the width, giving a 2:1 frame; for example, a screen 1080 px wide
        // gives a view of 1080 x 540.
        int screenHeight = screenWidth / 2;
        // This cast requires the view's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoramaView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
        panoramaView.setLayoutParams(params);
        panoramaView.setFrameRate(60);

        // render mode
        panoramaView.setRenderMode(0);
        // renderer
        IPlayerFactory playerFactory = new IPlayerFactory.DefaultPlayerFactory(IPlayerFactory.DefaultPlayerFactory.TYPE_MEDIAPLAYER);
        // 鱼眼
        FishEyeStrategy stitchFactory = new FishEyeStrategy();

        panoRenderer = new Insta360PanoRenderer(this.getApplicationContext());

        // Created after the renderer, because it takes the renderer's id.
        renderModel = new SphericalStitchModel(panoRenderer.getId());
        doubleScreen = new DoubleScreen( true);
        panoRenderer.init(stitchFactory, playerFactory, renderModel, doubleScreen);
        panoramaView.setRenderer(panoRenderer);

        headTrackerController = new HeadTrackerController(this);
        headTrackerController.setEnabled(true);
        panoRenderer.getControllerManager().addController(HeadTrackerController.class.getSimpleName(), headTrackerController);
        
        gestureController = new GestureController(this, null);
        gestureController.setVerticalEnabled(false);
        gestureController.setEnabled(true);
        panoRenderer.getControllerManager().addController(GestureController.class.getSimpleName(), gestureController);

        final PlayerDelegate playerDelegate = panoRenderer.getTextureHolder().getPlayerDelegate();
        // prepared listener
        playerDelegate.setOnPreparedListener(new ISurfacePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final ISurfacePlayer mediaPlayer) {
                // Playback begins as soon as the source is prepared, with no user action.
                playerDelegate.start();
                playerPrepared = true;
            }
        });

        // start
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // The two delays set the startup order: the stream starts at 3 s, and the controllers get
        // the camera and holders at 10 s. Until then, the controllers have neither.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRtspSource();
            }
        }, 3000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gestureController.setCamera(renderModel.getCamera());
                headTrackerController.setHolders(renderModel);
                gestureController.setHolders(renderModel);
            }
        }, 10000);

        // The final controller state is gestures on and head tracking off, which overrides the
        // enable made above.
        gestureController.setEnabled(true);
        headTrackerController.setEnabled(false);
    }   
    
    private void startRtspSource() {
    	// The URL is built from Util.getDeciceIP, so the device address has to be stored before
    	// this runs. The second argument is passed to SourceFactory exactly as written.
    	panoRenderer.getSourceManager().start(SourceFactory.create("rtsp://" + Util.getDeciceIP(),"2_744.821_745.170_765.950_0.000_0.000_90.000_738.431_2280.440_751.370_0.000_0.000_90.830_3040_1520_1026"));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta_test);
        panoramaView = (PanoramaView) findViewById(R.id.surfaceView);
        setupPanorama();
    }

    @Override
    protected void onDestroy() {
        // Removing pending callbacks first keeps the delayed tasks from reaching the renderer
        // after it is destroyed and set to null.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Stops the stream and releases the player, the controllers and the renderer's scene.
        if (panoRenderer != null) {
            panoRenderer.onDestroy();
            panoRenderer = null;
        }
        super.onDestroy();
    }
}
