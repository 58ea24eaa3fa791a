/*
 * Draws a chain of filters: each filter but the last renders into an intermediate framebuffer
 * whose texture is the next filter's input, and the last renders into mTargetFb. Nested groups are
 * unpacked once in the constructor, so drawing walks a flat list while init, destroy and size
 * changes go to the direct children, which pass them on to their own. n flattened filters use n -
 * 1 intermediate framebuffers, made at the output size in onOutputSizeChanged, so that call must
 * come after init and before the first onDraw of a group with more than one filter.
 */
package com.melsatra.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another: each draws into a framebuffer of its own, read by the next,
 * and the last one draws into the target framebuffer. Nested groups are flattened.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters;
    /**
     * Filled once in the constructor; a nested group's flattened filters are added in its order,
     * so later changes to the lists passed in are not seen here.
     */
    private final List<GPUImageFilter> mMergedFilters = new ArrayList<GPUImageFilter>();
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters;
        for (GPUImageFilter filter : filters) {
            if (filter instanceof GPUImageFilterGroup) {
                mMergedFilters.addAll(((GPUImageFilterGroup) filter).getMergedFilters());
            } else {
                mMergedFilters.add(filter);
            }
        }
    }

    @Override
    public void onInit() {
        // Only the direct children are initialized; a nested child group initializes its own
        // children in turn, so each flattened filter is reached once.
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        // Intermediate framebuffers and textures go first, then each child is destroyed, then this
        // group's program.
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    private void destroyFramebuffers() {
        if (mFrameBuffers != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
            mFrameBufferTextures = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Old targets are deleted first because their size is fixed at creation.
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        // For three flattened filters this gives 2 framebuffers; with one filter it is 0, nothing
        // is allocated, and that filter draws straight into the target.
        int count = mMergedFilters.size() - 1;
        if (count <= 0) {
            return;
        }
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        GLES20.glGenFramebuffers(count, mFrameBuffers, 0);
        GLES20.glGenTextures(count, mFrameBufferTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            // Passing null allocates storage at the output size without uploading any pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            // Attaches texture i as the colour buffer, so whatever is drawn into framebuffer i can
            // be sampled from that texture.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Leaves the target framebuffer bound and no texture bound once allocation is done.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The group never calls the parent onDraw; it only drains its own tasks and then hands
        // each filter its turn.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        int previousTexture = textureId;
        for (int i = 0; i < mMergedFilters.size(); i++) {
            GPUImageFilter filter = mMergedFilters.get(i);
            boolean isLast = i == mMergedFilters.size() - 1;
            if (isLast) {
                // The last filter draws into the target without a clear, so the target keeps
                // whatever its pixels held where nothing is drawn.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
                filter.setTargetFb(mTargetFb);
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                // Intermediate targets are cleared to transparent black before each pass so
                // nothing from the previous frame shows through.
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // Every pass gets the same vertex and texture buffers; each filter's own mRotated
            // still decides whether the texture coordinates are flipped.
            filter.onDraw(previousTexture, cubeBuffer, textureBuffer);
            if (!isLast) {
                // With filters A, B and C: A reads textureId and writes texture 0, B reads texture
                // 0 and writes texture 1, and C reads texture 1 and writes the target.
                previousTexture = mFrameBufferTextures[i];
            }
        }
    }

    /**
     * The group's own list is returned, so a parent group that adds it copies the filters at that
     * moment.
     */
    public List<GPUImageFilter> getMergedFilters() {
        return mMergedFilters;
    }
}
