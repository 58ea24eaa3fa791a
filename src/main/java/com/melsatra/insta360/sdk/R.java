package com.melsatra.insta360.sdk;

/**
 * 封装项目所用到的所有常量 <p/>
 */
public final class R {

    public static final class attr {
        public static final int antiAliasingType = 0x7f010000;
        public static final int bitsAlpha = 0x7f010001;
        public static final int bitsBlue = 0x7f010002;
        public static final int bitsDepth = 0x7f010003;
        public static final int bitsGreen = 0x7f010004;
        public static final int bitsRed = 0x7f010005;
        /** renderer 帧率 */
        public static final int frameRate = 0x7f010007;
        public static final int isTransparent = 0x7f01000a;
        public static final int multiSampleCount = 0x7f01000b;
        public static final int renderMode = 0x7f01000c;
        /** 设置是否使用 textureView **/
        public static final int usedTextureView = 0x7f01000e;
    }

    public static final class raw {
        public static final int black = 2131165186;
        public static final int logo2 = 2131165220;
        public static final int vr1_fragment_shader = 2131165248;
        public static final int vr_vertex_shader = 2131165249;
        public static final int _3d_image_fragment_shader = 2131165184;
        public static final int blend_add_fragment_shader = 2131165187;
        public static final int blend_screen_fragment_shader = 2131165188;
        public static final int blur_fragment_shader = 2131165189;
        public static final int color_threshold_shader = 2131165190;
        public static final int copy_fragment_shader = 2131165191;
        public static final int dual_uv_alpha_blend_fragment_shader = 2131165192;
        public static final int grey_scale_fragment_shader = 2131165218;
        public static final int minimal_vertex_shader = 2131165223;
        public static final int pano_3d_image_fragment_shader = 2131165225;
        public static final int planar_image_fragment_shader = 2131165226;
        public static final int rm_purple_fragment_shader = 2131165229;
        public static final int sepia_fragment_shader = 2131165230;
        public static final int simple_logo_shader = 2131165231;
        public static final int simple_planar_logo_shader = 2131165232;
        public static final int simple_vertex_shader = 2131165233;
        public static final int spherical_image_fragment_shader = 2131165235;
        public static final int stitch_parallax_plane_image_fragment_shader = 2131165237;
        public static final int stitch_plane_image_fragment_shader = 2131165238;
        public static final int stitch_plane_image_fragment_shader2 = 2131165239;
        public static final int stitch_plane_image_fragment_shader_with_dualuv_and_alpha = 2131165240;
        public static final int stitch_plane_image_fragment_shader_with_uv_blend = 2131165241;
        public static final int stitch_plane_image_vertex_shader_with_uv_blend = 2131165242;
        public static final int stitch_plane_video_fragment_shader = 2131165243;
        public static final int stitch_sphere_image_fragment_shader = 2131165245;
        public static final int stitch_single_plane_image_fragment_shader = 2131165244;
        public static final int stitch_3d_image_fragment_shader = 2131165236;
        public static final int vignette_fragment_shader = 2131165247;
        public static final int logo_vertex_shader = 2131165221;
        public static final int simple_vertex_shader_with_dualuv_and_alpha = 2131165234;
    }

    public static final class string {
        public static final int app_name = 2131230742;
    }

    public static final class styleable {
        public static final int[] PanoramaView = {0x7f010007, 0x7f01000c, 0x7f01000e};
        public static final int PanoramaView_frameRate = 0;
        public static final int PanoramaView_renderMode = 1;
        public static final int PanoramaView_usedTextureView = 2;
        public static final int[] RajawaliSurfaceView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
                0x7f010007, 0x7f01000a, 0x7f01000b, 0x7f01000c
        };
        public static final int RajawaliSurfaceView_antiAliasingType = 0;
        public static final int RajawaliSurfaceView_bitsAlpha = 1;
        public static final int RajawaliSurfaceView_bitsBlue = 2;
        public static final int RajawaliSurfaceView_bitsDepth = 3;
        public static final int RajawaliSurfaceView_bitsGreen = 4;
        public static final int RajawaliSurfaceView_bitsRed = 5;
        public static final int RajawaliSurfaceView_frameRate = 6;
        public static final int RajawaliSurfaceView_isTransparent = 7;
        public static final int RajawaliSurfaceView_multiSampleCount = 8;
        public static final int RajawaliSurfaceView_renderMode = 9;
        public static final int[] RajawaliTextureView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
                0x7f010007, 0x7f01000b, 0x7f01000c
        };
        public static final int RajawaliTextureView_antiAliasingType = 0;
        public static final int RajawaliTextureView_bitsAlpha = 1;
        public static final int RajawaliTextureView_bitsBlue = 2;
        public static final int RajawaliTextureView_bitsDepth = 3;
        public static final int RajawaliTextureView_bitsGreen = 4;
        public static final int RajawaliTextureView_bitsRed = 5;
        public static final int RajawaliTextureView_frameRate = 6;
        public static final int RajawaliTextureView_multiSampleCount = 7;
        public static final int RajawaliTextureView_renderMode = 8;
    }

    public static final class id {
        public static final int RENDER_CONTINUOUS = 0x7f0e0011;
        public static final int RENDER_WHEN_DIRTY = 0x7f0e0012;
        public static final int coverage = 0x7f0e000f;
        public static final int multisample = 0x7f0e0010;
    }
}
