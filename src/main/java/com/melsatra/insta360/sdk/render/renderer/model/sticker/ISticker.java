/*
 * Contract for a sticker a renderer draws: it sets up the material and model, marks UVs or
 * vertices dirty, sets the pre and post matrices, and swaps the texture from a resource id or a
 * file path.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;

public interface ISticker {

    void initMaterial();

    void initModel(RenderModel model);

    void setUVsDirty(boolean isDirty);

    void setVerticesDirty(boolean isDirty);

    String getName();

    ATexture getTexture();

    boolean isLogoMode();

    void setPreMatrix(Matrix4 preMatrix);

    void setPostMatrix(Matrix4 postMatrix);

    void updateTexture(Context context, int texture);

    void updateTexture(String texturePath);

}
