/*
 * Adds and removes tagged stickers on a RenderModel by queuing the work through its
 * internalOfferTask instead of changing the model inside the calling method.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.Object3D;

public class StickerManager {

    public static int sViewPortWidth, sViewPortHeight;
    RenderModel renderModel;

    public StickerManager(RenderModel renderModel) {
        this.renderModel = renderModel;
    }

    /**
     * The queued task calls initModel, then initMaterial, then attaches the sticker under the tag.
     * The sticker must also be an Object3D, otherwise the cast throws ClassCastException when the
     * task runs.
     */
    public void addSticker(String tag, ISticker sticker) {
        renderModel.internalOfferTask(null, new Runnable() {
            @Override
            public void run() {
                sticker.initModel(renderModel);
                sticker.initMaterial();
                renderModel.addChildByTag(tag, (Object3D) sticker);
            }
        });
    }

    public void removeSticker(String tag) {
        renderModel.internalOfferTask(null, new Runnable() {
            @Override
            public void run() {
                renderModel.removeChild(tag);
            }
        });
    }

}
