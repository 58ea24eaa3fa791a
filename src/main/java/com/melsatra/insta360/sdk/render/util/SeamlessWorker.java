/*
 * Keeps one shared SeamlessBlender and caches three maps copied from it (left, right and left
 * alpha) for lookups at normalized coordinates. Callers enable it, call init or reinit with a size
 * and a path, then feed an image through setImageSource, setImageBitmap or setImageData. Feeding
 * an image builds the maps, after which canUseSeamless turns true and the lookup methods can
 * sample them. setImageSource skips the work when the same image key arrives again, and release
 * drops the blender, maps and size so the cycle can restart.
 */
package com.melsatra.insta360.sdk.render.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.algorithm.SeamlessBlender;
import com.melsatra.insta360.arutils.source.ImageSource;

import org.rajawali3d.util.RawShaderLoader;

public class SeamlessWorker {

    /**
     * Created lazily by getInstance and never cleared, so every caller shares the same blender and
     * maps.
     */
    private static SeamlessWorker instance;

    SeamlessBlender blender;
    SeamlessBlender.BlenderMap leftMap;
    SeamlessBlender.BlenderMap rightMap;
    SeamlessBlender.BlenderMap leftAlphaMap;

    String blenderPath;

    int width;
    int height;

    private final String logTag = "SeamlessWorker";
    /**
     * Off by default; while false, init, reinit, initMaps and setImageSource do nothing and
     * canUseSeamless stays false.
     */
    boolean enabled = false;
    boolean mapsReady;
    /**
     * toString of the last image source's data, used to skip rebuilding maps for the same image.
     */
    private String lastImageKey;

    private SeamlessWorker() {

    }

    private void initMaps() {
        if (blender != null && enabled) {
            Log.i(logTag, "initMaps");
            long startTime = System.currentTimeMillis();

            // Each map is copied out of the blender after it received image data; these copies are
            // what the lookup methods sample.
            leftMap = getLeftMap(blender);
            Log.i(logTag, "getLeftMap :" +
                    leftMap.width + "," + leftMap.height + " length:" +
                    leftMap.data.length);

            rightMap = getRightMap(blender);
            Log.i(logTag, "mRightMap :" +
                    rightMap.width + "," + rightMap.height + " length:" +
                    rightMap.data.length);
            leftAlphaMap = getLeftAlpha(blender);
            Log.i(logTag, "mLeftAlphaMap :" +
                    leftAlphaMap.width + "," + leftAlphaMap.height + " length:" +
                    leftAlphaMap.data.length);
            Log.i(logTag, "Seamless initMaps :" + (System.currentTimeMillis() - startTime) + " MS");

            if (leftMap != null && rightMap != null && leftAlphaMap != null) {
                // Only release() or a failed image load clears this flag again.
                mapsReady = true;
            }

        }
    }

    /**
     * 插值
     *
     * @param fx    横坐标，已经被放大过 不在0~1范围内
     * @param fy    纵坐标，同上
     */
    private float[] interpolateMap(float fx, float fy, SeamlessBlender.BlenderMap map, int ratio) {
        // Bilinear interpolation over a grid holding ratio floats per cell, laid out row by row so
        // cell (x, y) channel i sits at (y*width + x)*ratio + i. The weights p, r, q, s are
        // (1-rx)(1-ry), rx(1-ry), (1-rx)ry and rx*ry, which sum to 1; for fx = 2.25 and fy = 3.5
        // they are 0.375, 0.125, 0.375 and 0.125.
        int xx = (int) fx;
        int yy = (int) fy;
        int nx = xx + 1;
        int ny = yy + 1;
        // Callers scale to at most width-1, so nx only reaches width when fx equals width-1, and
        // then rx is 0 so the wrapped column gets no weight; rows behave the same.
        if (nx >= map.width)
            nx = 0;
        if (ny >= map.height)
            ny = 0;

        float rx = fx - xx;
        float ry = fy - yy;
        float s = rx * ry;
        float r = rx - s;
        float q = ry - s;
        float p = 1 - rx - ry + s;

        int start1 = yy * map.width;
        int start2 = ny * map.width;
        float[] f = new float[ratio];
        for (int i = 0; i < ratio; i++) {
            float f1 = map.data[(start1 + xx) * ratio + i] * p;
            float f2 = map.data[(start1 + nx) * ratio + i] * r;
            float f3 = map.data[(start2 + xx) * ratio + i] * q;
            float f4 = map.data[(start2 + nx) * ratio + i] * s;
            f[i] = f1 + f2 + f3 + f4;
        }
        return f;
    }

    /**
     * 获取SeamlessWorker单例
     */
    public static SeamlessWorker getInstance() {
        // The lock is taken only while no instance exists yet; later calls return the stored one
        // directly.
        if (instance == null) {
            synchronized (SeamlessWorker.class) {
                if (instance == null) {
                    instance = new SeamlessWorker();
                }
            }
        }
        return instance;
    }

    /**
     * 算法子库是否可用
     */
    public boolean canUseSeamless() {
        // Both are checked because maps built earlier stay ready after setEnabled(false).
        return mapsReady && enabled;
    }

    public SeamlessBlender.BlenderMap getLeftAlpha(SeamlessBlender blender) {
        SeamlessBlender.BlenderMap map = new SeamlessBlender.BlenderMap();
        blender.getLeftAlpha(map);
        return map;
    }

    public SeamlessBlender.BlenderMap getLeftMap(SeamlessBlender blender) {
        SeamlessBlender.BlenderMap map = new SeamlessBlender.BlenderMap();
        blender.getLeftMap(map);
        return map;
    }

    public SeamlessBlender.BlenderMap getRightMap(SeamlessBlender blender) {
        SeamlessBlender.BlenderMap map = new SeamlessBlender.BlenderMap();
        blender.getRightMap(map);
        return map;
    }

    public void init(int width, int height, String blenderPath) {
        // Ignored when disabled, for non-positive sizes or an empty path; the cached maps are left
        // as they are until an image is fed again.
        if (enabled && width > 0 && height > 0 && !TextUtils.isEmpty(blenderPath)) {
            Log.i(logTag, " init: " + width + ", " + height + ", " + blenderPath);
            blender = new SeamlessBlender();
            this.width = width;
            this.height = height;
            this.blenderPath = blenderPath;
            blender.init(this.width, this.height, this.blenderPath);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param u x坐标，并没有被放大，值已经在0～1之间
     * @param v y坐标，同上
     */
    public float[] leftAlphaMap(float u, float v) {
        // u and v in 0..1 are scaled by width-1 and height-1, so u = 1 lands exactly on the last
        // column; the alpha map has 1 float per cell.
        float fx = u * (leftAlphaMap.width - 1), fy = v * (leftAlphaMap.height - 1);
        return interpolateMap(fx, fy, leftAlphaMap, 1);
    }

    public float[] leftMap(float u, float v) {
        float fx = u * (leftMap.width - 1), fy = v * (leftMap.height - 1);
        // Left and right maps carry 2 floats per cell, so two interpolated values are returned.
        return interpolateMap(fx, fy, leftMap, 2);
    }

    public void reinit(int width, int height, String blenderPath) {
        if (enabled && width > 0 && height > 0 && !TextUtils.isEmpty(blenderPath)
                && (width != this.width || height != this.height || !this.blenderPath.equals(blenderPath))) {
            Log.i(logTag, " reinit: " + width + ", " + height + ", " + blenderPath);
            if (blender != null) {
                blender.release();
                blender = null;
            }
            blender = new SeamlessBlender();
            this.width = width;
            this.height = height;
            this.blenderPath = blenderPath;
            blender.init(this.width, this.height, this.blenderPath);
        }
    }

    public void release() {
        // Clearing lastImageKey and mapsReady forces the next setImageSource to reload, even for
        // the same image.
        lastImageKey = null;
        mapsReady = false;

        if (blender != null) {
            blender.release();
            blender = null;
        }

        leftMap = null;
        rightMap = null;
        leftAlphaMap = null;
        // Zeroed so a following reinit with any positive size counts as a change.
        height = 0;
        width = 0;

    }

    public float[] rightMap(float u, float v) {
        float fx = u * (rightMap.width - 1), fy = v * (rightMap.height - 1);
        return interpolateMap(fx, fy, rightMap, 2);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (blender != null && bitmap != null && !bitmap.isRecycled()) {
            Log.i(logTag, " setImageBitmap: " + bitmap);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Pixels are read row by row as packed ARGB ints with stride w, one int per pixel.
            int[] rgb = new int[w * h];
            bitmap.getPixels(rgb, 0, w, 0, 0, w, h);
            this.setImageData(rgb);
        }
    }

    public void setImageData(int[] rgb) {
        if (blender != null && rgb != null) {
            Log.i(logTag, " setImageData: " + rgb);
            blender.setImageData(rgb);
            // Maps are rebuilt from the blender after each image, so lookups follow the latest
            // data.
            initMaps();
        }
    }

    public void setImageSource(ImageSource imageSource) {
        // Reloads when no key is stored, the key differs, or the left map was never built; a
        // repeat of the same source is skipped.
        if (lastImageKey == null || !lastImageKey.equals(imageSource.getData().toString()) || leftMap == null) {
            if (!enabled) {
                return;
            }

            try {
                lastImageKey = imageSource.getData().toString();
                Log.i(logTag, " setImageSource: " + lastImageKey);
                // Uses the source's bitmap when it already holds one; otherwise decodes one with
                // the stored context and recycles that temporary bitmap after its pixels were
                // copied.
                final Bitmap bitmap = imageSource.getBitmapRef();
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else {
                    Bitmap tempBitmap = imageSource.getBitmapByUrl(RawShaderLoader.mContext.get());
                    setImageBitmap(tempBitmap);
                    tempBitmap.recycle();
                }
            } catch (Throwable e) {
                // Any failure clears the key and the ready flag, so the next call retries and
                // canUseSeamless reports false.
                lastImageKey = null;
                mapsReady = false;
                e.printStackTrace();
            }
        }
    }
}
