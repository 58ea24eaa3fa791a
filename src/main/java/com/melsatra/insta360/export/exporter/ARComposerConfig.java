package com.melsatra.insta360.export.exporter;

import com.melsatra.arcompose.ARCompose;
import com.melsatra.arcompose.ARComposeConfigurator;
import com.melsatra.arcompose.AspectRatio;

/**
 * Export types and the compose options common to each. Planar types give a flat 2:1 picture, the
 * others a little-star, magic-ball or fisheye view of the sphere.
 */
public class ARComposerConfig {
    public static final int TYPE_IMAGE_PLANAR = 100;
    public static final int TYPE_IMAGE_LITTLE_STAR = 101;
    public static final int TYPE_VIDEO_PLANAR = 102;
    public static final int TYPE_IMAGE_MAGIC_BALL = 103;
    public static final int TYPE_VIDEO_LITTLE_STAR = 104;
    public static final int TYPE_VIDEO_MAGIC_BALL = 105;

    public static boolean isPlanarType(int type) {
        return type == TYPE_IMAGE_PLANAR || type == TYPE_VIDEO_PLANAR;
    }

    public static boolean isVideoType(int type) {
        return type == TYPE_VIDEO_PLANAR || type == TYPE_VIDEO_LITTLE_STAR || type == TYPE_VIDEO_MAGIC_BALL;
    }

    /**
     * One JPEG picture of the given height, width kept from the source.
     */
    public static void setupGenerateCommonThumbnailOptions(ARCompose compose, int height) {
        ARComposeConfigurator configurator = new ARComposeConfigurator(compose);
        configurator.configOutputFormat(ARComposeConfigurator.Format.JPEG, ARComposeConfigurator.Type.Unknown);
        configurator.configOutputResolution(AspectRatio.keepSrcRatio(), height);
    }

    /**
     * An H.264 MP4 of the given height and bitrate.
     */
    public static void setupProcessCommonVideoOptions(ARCompose compose, int height, int bitrate,
                                                      boolean useHardwareEncoder, boolean useHardwareDecoder) {
        ARComposeConfigurator configurator = new ARComposeConfigurator(compose);
        configurator.configOutputFormat(ARComposeConfigurator.Format.MP4, ARComposeConfigurator.Type.Unknown);
        configurator.configOutputResolution(AspectRatio.keepSrcRatio(), height);
        configurator.configOutputVideoQuality(bitrate);
        if (!useHardwareEncoder) {
            configurator.disableHardwareEncoder();
        }
        if (!useHardwareDecoder) {
            configurator.disableHardwareDecoder();
        }
    }
}
