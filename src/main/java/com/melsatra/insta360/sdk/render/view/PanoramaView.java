/*
 * Hosts a Rajawali rendering view inside a FrameLayout and forwards lifecycle, drawing-cache,
 * frame-rate, render-mode and touch calls to it. Each constructor reads the XML attributes first,
 * because they decide whether a TextureView or a SurfaceView child is built, and then creates that
 * child to fill the layout. A renderer is attached later through setRenderer, which rejects a
 * renderer whose source manager is still null. Once a renderer is set, touches are passed on to
 * it.
 */
package com.melsatra.insta360.sdk.render.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

public class PanoramaView extends FrameLayout {

    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private float frameRate;
    private int renderMode;
    private boolean usedTextureView;

    private PanoramaRenderSurface surfaceView;
    private Insta360PanoRenderer renderer;

    public PanoramaView(Context context) {
        super(context);
        readAttributes(context, null);
        createSurfaceView(context);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        createSurfaceView(context);
    }

    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        createSurfaceView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
        createSurfaceView(context);
    }

    private void createSurfaceView(Context context) {
        // The child type is chosen once here, and nothing in this class replaces the child
        // afterward.
        surfaceView = usedTextureView ? new PanoramaTextureView(context) : new PanoramaSurfaceView(context);
        ((View) surfaceView).setBackgroundColor(0);
        addView((View) surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Without XML attributes, frameRate and renderMode keep their field defaults of 0, so the
        // child gets frame rate 0 and RENDERMODE_WHEN_DIRTY.
        setFrameRate(frameRate);
        setRenderMode(renderMode);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PanoramaView);
            int size = typedArray.getIndexCount();
            // Only attributes present in the XML are visited, so an attribute that is absent
            // leaves its field at the Java default of 0, 0 or false.
            for (int i = 0; i < size; i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.PanoramaView_frameRate) {
                    frameRate = typedArray.getFloat(i, 60f);
                } else if (attr == R.styleable.PanoramaView_renderMode) {
                    renderMode = typedArray.getInt(i, RENDERMODE_WHEN_DIRTY);
                } else if (attr == R.styleable.PanoramaView_usedTextureView) {
                    usedTextureView = typedArray.getBoolean(i, false);
                }
            }
            // Returns the TypedArray to the shared pool, so it must not be read after this line.
            typedArray.recycle();
        }
    }

    private void setSurfaceRenderer(Insta360PanoRenderer renderer) {
        surfaceView.setSurfaceRenderer(renderer);
    }

    @Override
    public Bitmap getDrawingCache() {
        return surfaceView != null ? surfaceView.getDrawingCache() : null;
    }

    public Insta360PanoRenderer getRenderer() {
        return renderer;
    }

    public void onPause() {
        if (surfaceView != null) surfaceView.onPause();
    }

    public void onResume() {
        if (surfaceView != null) surfaceView.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (renderer != null) {
            renderer.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        if (surfaceView != null) surfaceView.setDrawingCacheEnabled(enabled);
    }

    public void setFrameRate(double frameRate) {
        // Unlike onPause there is no null check here; the constructors call this only after the
        // child exists.
        surfaceView.setFrameRate(frameRate);
    }

    public void setRenderMode(int renderMode) {
        surfaceView.setRenderMode(renderMode);
    }

    public void setRenderer(Insta360PanoRenderer renderer) {
        // The check runs before any field changes, so a rejected renderer leaves the previous
        // renderer and the child's renderer untouched.
        if (renderer.getSourceManager() == null) {
            throw new RuntimeException("Insta360PanoRenderer must call 'init' before setRenderer");
        }
        this.renderer = renderer;
        setSurfaceRenderer(renderer);
    }
}
