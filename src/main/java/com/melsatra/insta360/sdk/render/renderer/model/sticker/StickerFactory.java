/*
 * Builds sticker descriptions and renderable sticker models from either an Android drawable
 * resource id or an image file path. The short overloads only fill in defaults (eye direction
 * Vector3.NEG_Y, alpha 1, rotation 0, and a 4 by 2 segment grid for planar stickers) and funnel
 * into four full builders. Each full builder reads just the image bounds through getImageOptions
 * and derives a half-diagonal distance from them. It then decodes the full bitmap into a Rajawali
 * Texture, constructs a PlanarStickerModel or SphericalStickerModel, and sets the same rotation
 * center, transparency and blending on it. The model is only returned; attaching it to a scene is
 * done elsewhere, for example by StickerManager.addSticker.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;

/**
 * Holds only static builders and keeps no state, so calls do not depend on one another.
 */
public class StickerFactory {

    /**
     * Resource-based description with the default eye direction Vector3.NEG_Y; the distance
     * argument is passed on unchanged and is stored as StickerInfo's angle field.
     */
    public static StickerInfo createStickerInfo(int resId, int distance, int rotation, float alpha, boolean isLogoMode) {
        return createStickerInfo(resId, distance, Vector3.NEG_Y, rotation, alpha, isLogoMode);
    }

    /**
     * Nothing is validated here, so a resId of -1 is stored as is and reads back the same as
     * StickerInfo's default value.
     */
    public static StickerInfo createStickerInfo(int resId, int distance, Vector3 eyeDirection, int rotation, float alpha, boolean isLogoMode) {
        return new StickerInfo(resId, distance, eyeDirection, rotation, alpha, isLogoMode);
    }

    public static StickerInfo createStickerInfo(String filePath, int distance, int rotation, float alpha, boolean isLogoMode) {
        return createStickerInfo(filePath, distance, Vector3.NEG_Y, rotation, alpha, isLogoMode);
    }

    /**
     * The path is not checked here, unlike the model builders, which throw when the file does not
     * exist.
     */
    public static StickerInfo createStickerInfo(String filePath, int distance, Vector3 eyeDirection, int rotation, float alpha, boolean isLogoMode) {
        return new StickerInfo(filePath, distance, eyeDirection, rotation, alpha, isLogoMode);
    }

    /**
     * Alpha is fixed at 1, with the default eye direction.
     */
    public static StickerInfo createStickerInfo(int resId, int distance, int rotation, boolean isLogoMode) {
        return createStickerInfo(resId, distance, Vector3.NEG_Y, rotation, 1f, isLogoMode);
    }

    public static StickerInfo createStickerInfo(int resId, int distance, Vector3 eyeDirection, int rotation, boolean isLogoMode) {
        return new StickerInfo(resId, distance, eyeDirection, rotation, 1f, isLogoMode);
    }

    public static StickerInfo createStickerInfo(String filePath, int distance, int rotation, boolean isLogoMode) {
        return createStickerInfo(filePath, distance, Vector3.NEG_Y, rotation, 1f, isLogoMode);
    }

    public static StickerInfo createStickerInfo(String filePath, int distance, Vector3 eyeDirection, int rotation, boolean isLogoMode) {
        return new StickerInfo(filePath, distance, eyeDirection, rotation, 1f, isLogoMode);
    }

    /**
     * Defaults to a plane of 4 by 2 segments and eye direction Vector3.NEG_Y.
     */
    public static ISticker createPlanarSticker(Context context, String materialName, int resId, double scaleByHeight, float rotation, float alpha, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, 4, 2, resId, scaleByHeight, Vector3.NEG_Y, rotation, alpha, isLogoMode);
    }

    public static ISticker createPlanarSticker(Context context, String materialName, int resId, double scaleByHeight, float rotation, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, 4, 2, resId, scaleByHeight, Vector3.NEG_Y, rotation, 1f, isLogoMode);
    }

    public static ISticker createPlanarSticker(Context context, String materialName, int resId, double scaleByHeight, Vector3 eyeDirection, float rotation, float alpha, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, 4, 2, resId, scaleByHeight, eyeDirection, rotation, alpha, isLogoMode);
    }

    /**
     * Chains through the seven-argument overload with rotation 0 and alpha 1, which then adds the
     * 4 by 2 segments and NEG_Y.
     */
    public static ISticker createPlanarSticker(Context context, String materialName, int resId, double scaleByHeight, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, resId, scaleByHeight, 0, 1f, isLogoMode);
    }

    /**
     * Full resource builder for a flat sticker: widthSegments and heightSegments set the plane
     * subdivision, while scaleByHeight, rotation, alpha and isLogoMode go straight into
     * PlanarStickerModel.
     */
    public static ISticker createPlanarSticker(Context context, String materialName, int widthSegments, int heightSegments, int resId, double scaleByHeight, Vector3 eyeDirection, float rotation, float alpha, boolean isLogoMode) {
        // Reads only the size from the resource header without allocating pixels; the full decode
        // happens once, when the Texture is constructed.
        int[] imageOptions = getImageOptions(context, resId);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];
        // -1 is the value StickerInfo uses for no resource, so it is rejected with a
        // RuntimeException.
        if (resId == -1) {
            throw new RuntimeException("the resId is null!!!");
        }
        // Half of the image diagonal in pixels: for a 400 by 300 image, sqrt(200*200 + 150*150) =
        // 250. It is handed to the model as its distance argument.
        float distance = (float) Math.sqrt(((imageWidth / 2.0) * (imageWidth / 2.0) + (imageHeight / 2.0) * (imageHeight / 2.0)));
        // Texture names combine a millisecond timestamp with the sticker_p_ prefix used for planar
        // stickers.
        Texture texture = new Texture("sticker_p_" + System.currentTimeMillis(), BitmapFactory.decodeResource(context.getResources(), resId));
        // Lets Rajawali recycle the decoded Bitmap once it is uploaded; the Bitmap is created
        // inline, so no caller holds a reference to it.
        texture.shouldRecycle(true);
        PlanarStickerModel stickerModel = new PlanarStickerModel(materialName, widthSegments, heightSegments, imageWidth, imageHeight, distance, scaleByHeight, rotation, alpha, texture,isLogoMode);
        // The eye direction becomes the model's rotation center; the shorter overloads pass
        // Vector3.NEG_Y.
        stickerModel.setRotationCenter(eyeDirection);
        stickerModel.setTransparent(true);
        stickerModel.setBlendingEnabled(true);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending: the source color is
        // added unscaled and whatever is behind is scaled by 1 - alpha, so texture colors are
        // expected to be already multiplied by alpha.
        stickerModel.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return stickerModel;
    }

    /**
     * Same steps as the resource builder, but the size and the pixels are read from a file path;
     * context is not used on this path.
     */
    public static ISticker createPlanarSticker(Context context, String materialName, int widthSegments, int heightSegments, String filePath, double scaleByHeight, Vector3 eyeDirection, float rotation, float alpha, boolean isLogoMode) {
        int[] imageOptions = getImageOptions(filePath);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];
        // Throws a RuntimeException for an empty path or for a file that does not exist.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            throw new RuntimeException("filePath is null!");
        }
        float distance = (float) Math.sqrt(((imageWidth / 2.0) * (imageWidth / 2.0) + (imageHeight / 2.0) * (imageHeight / 2.0)));
        Texture texture = new Texture("sticker_p_" + System.currentTimeMillis(), BitmapFactory.decodeFile(filePath));
        texture.shouldRecycle(true);
        PlanarStickerModel stickerModel = new PlanarStickerModel(materialName, widthSegments, heightSegments, imageWidth, imageHeight, distance, scaleByHeight, rotation, alpha, texture,isLogoMode);
        stickerModel.setRotationCenter(eyeDirection);
        stickerModel.setTransparent(true);
        stickerModel.setBlendingEnabled(true);
        stickerModel.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return stickerModel;
    }

    public static ISticker createPlanarSticker(Context context, String materialName, String filePath, double scaleByHeight, float rotation, float alpha, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, 4, 2, filePath, scaleByHeight, Vector3.NEG_Y, rotation, alpha, isLogoMode);
    }

    public static ISticker createPlanarSticker(Context context, String materialName, String filePath, double scaleByHeight, float rotation, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, 4, 2, filePath, scaleByHeight, Vector3.NEG_Y, rotation, 1f, isLogoMode);
    }

    public static ISticker createPlanarSticker(Context context, String materialName, String filePath, double scaleByHeight, Vector3 eyeDirection, float rotation, float alpha, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, 4, 2, filePath, scaleByHeight, eyeDirection, rotation, alpha, isLogoMode);
    }

    /**
     * Chains to the seven-argument file overload with rotation 0 and alpha 1.
     */
    public static ISticker createPlanarSticker(Context context, String materialName, String filePath, double scaleByHeight, boolean isLogoMode) {
        return createPlanarSticker(context, materialName, filePath, scaleByHeight, 0, 1f, isLogoMode);
    }

    public static ISticker createSphericalSticker(Context context, String materialName, int resId, double scaleByHeight, float rotation, float alpha, boolean isLogoMode) {
        return createSphericalSticker(context, materialName, resId, scaleByHeight, Vector3.NEG_Y, rotation, alpha, isLogoMode);
    }

    public static ISticker createSphericalSticker(Context context, String materialName, int resId, double scaleByHeight, float rotation, boolean isLogoMode) {
        return createSphericalSticker(context, materialName, resId, scaleByHeight, Vector3.NEG_Y, rotation, 1f, isLogoMode);
    }

    /**
     * Full resource builder for a sphere-shaped sticker. It logs the id, checks it before reading
     * the bounds, and takes no segment counts; the model receives the fixed arguments 800.0F and
     * 100 instead.
     */
    public static ISticker createSphericalSticker(Context context, String materialName, int resId, double scaleByHeight, Vector3 eyeDirection, float rotation, float alpha, boolean isLogoMode) {
        Log.i("StickerFactory", "resId:" + resId);
        if (resId == -1) {
            throw new RuntimeException("the resId is null!!!");
        }
        int[] imageOptions = getImageOptions(context, resId);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];
        float distance = (float) Math.sqrt(((imageWidth / 2.0) * (imageWidth / 2.0) + (imageHeight / 2.0) * (imageHeight / 2.0)));
        // The sticker_s_ prefix marks spherical sticker textures.
        Texture texture = new Texture("sticker_s_" + System.currentTimeMillis(), BitmapFactory.decodeResource(context.getResources(), resId));
        texture.shouldRecycle(true);
        // Size, distance, scale, rotation, alpha, texture and logo flag are passed exactly as in
        // the planar builder; only the two fixed leading arguments differ.
        SphericalStickerModel stickerModel = new SphericalStickerModel(materialName, 800.0F, 100, imageWidth, imageHeight, distance, scaleByHeight, rotation, alpha, texture,isLogoMode);
        stickerModel.setRotationCenter(eyeDirection);
        stickerModel.setTransparent(true);
        stickerModel.setBlendingEnabled(true);
        stickerModel.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return stickerModel;
    }

    public static ISticker createSphericalSticker(Context context, String materialName, int resId, double scaleByHeight, boolean isLogoMode) {
        return createSphericalSticker(context, materialName, resId, scaleByHeight, Vector3.NEG_Y,0, 1f, isLogoMode);
    }

    public static ISticker createSphericalSticker(Context context, String materialName, String filePath, double scaleByHeight, float rotation, float alpha, boolean isLogoMode) {
        return createSphericalSticker(context, materialName, filePath, scaleByHeight, Vector3.NEG_Y, rotation, alpha, isLogoMode);
    }

    public static ISticker createSphericalSticker(Context context, String materialName, String filePath, double scaleByHeight, float rotation, boolean isLogoMode) {
        return createSphericalSticker(context, materialName, filePath, scaleByHeight, Vector3.NEG_Y, rotation, 1f, isLogoMode);
    }

    /**
     * File variant of the spherical builder: it validates the path, then reads the bounds, then
     * decodes, and sets up blending the same way as every other builder.
     */
    public static ISticker createSphericalSticker(Context context, String materialName, String filePath, double scaleByHeight, Vector3 eyeDirection, float rotation, float alpha, boolean isLogoMode) {
        Log.i("StickerFactory", "filePath:" + filePath);
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            throw new RuntimeException("filePath is null!!");
        }
        int[] imageOptions = getImageOptions(filePath);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];
        float distance = (float) Math.sqrt(((imageWidth / 2.0) * (imageWidth / 2.0) + (imageHeight / 2.0) * (imageHeight / 2.0)));
        Texture texture = new Texture("sticker_s_" + System.currentTimeMillis(), BitmapFactory.decodeFile(filePath));
        texture.shouldRecycle(true);
        SphericalStickerModel stickerModel = new SphericalStickerModel(materialName, 800.0F, 100, imageWidth, imageHeight, distance, scaleByHeight, rotation, alpha, texture,isLogoMode);
        stickerModel.setRotationCenter(eyeDirection);
        stickerModel.setTransparent(true);
        stickerModel.setBlendingEnabled(true);
        stickerModel.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return stickerModel;
    }

    public static ISticker createSphericalSticker(Context context, String materialName, String filePath, double scaleByHeight, boolean isLogoMode) {
        return createSphericalSticker(context, materialName, filePath, scaleByHeight, Vector3.NEG_Y, 0, 1f, isLogoMode);
    }

    /**
     * Returns {width, height} without allocating pixels: inJustDecodeBounds makes decodeResource
     * fill only outWidth and outHeight and return null.
     */
    public static int[] getImageOptions(Context context, int resId) {
        int imageWidth, imageHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;

        return new int[]{imageWidth, imageHeight};
    }

    /**
     * File counterpart using the same bounds-only decode, so a 4000 by 3000 JPEG yields {4000,
     * 3000} without loading its pixels.
     */
    public static int[] getImageOptions(String filePath) {
        int imageWidth, imageHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        return new int[]{imageWidth, imageHeight};
    }
}
