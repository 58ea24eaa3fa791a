/*
 * Adapts one Java filter to the calls native code makes: init turns the native integer texture
 * type into a TextureType, and filter dispatches by the kind fixed in the constructor, pipe
 * filters to filterTonNewTexture and direct filters to filterToCurrentFb, which also gets the
 * timestamp.
 */
package com.melsatra.arcompose;

import java.util.Locale;

/**
 * 处理Java层Filter和Native层Filter接口不一致
 */
public class TextureFilterWrapper {

    private FilterType mFilterType;
    private BaseTextureFilter mFilterObject;

    public TextureFilterWrapper(DirectTextureFilter filter) {
        mFilterType = FilterType.RenderToCurrentFb;
        mFilterObject = filter;
    }

    public TextureFilterWrapper(PipeTextureFilter filter) {
        mFilterType = FilterType.RenderToTexture;
        mFilterObject = filter;
    }

    private static final int GL2_OES_TEXTURE = 0;
    private static final int GL2_2D_TEXTURE = 1;

    /**
     * Maps 0 to GL2_OES and 1 to GL2_2D; any other value throws IllegalArgumentException naming
     * the value, which init then propagates instead of returning an error code.
     */
    private static TextureType jniTextureTypeToEnum(int textureType) {
        switch (textureType) {
        case GL2_OES_TEXTURE:
            return TextureType.GL2_OES;
        case GL2_2D_TEXTURE:
            return TextureType.GL2_2D;
        default:
            throw new IllegalArgumentException(
                    String.format(Locale.getDefault(),
                            "native texture type: %d", textureType));
        }
    }

    ///// used by native
    private int init(int width, int height, int textureType, int targetFb, boolean highDefinition) {
        TextureType type = jniTextureTypeToEnum(textureType);
        int error = mFilterObject.init(width, height, type, targetFb, highDefinition);
        return error;
    }
    private void deInit() {
        mFilterObject.deInit();
    }
    /**
     * Each cast matches the constructor that set mFilterType, so it cannot fail; the filter's
     * result is returned unchanged.
     */
    private int filter(int textureId, long timestampUs) {
        int ret;
        if (mFilterType == FilterType.RenderToTexture) {
            PipeTextureFilter filter = (PipeTextureFilter) mFilterObject;
            ret = filter.filterTonNewTexture(textureId);
        } else {
            DirectTextureFilter filter = (DirectTextureFilter) mFilterObject;
            ret = filter.filterToCurrentFb(textureId, timestampUs);
        }
        return ret;
    }

}
