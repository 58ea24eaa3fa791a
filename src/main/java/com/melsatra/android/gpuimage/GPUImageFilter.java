/*
 * Builds a shader program from the vertex and fragment sources in init and looks up its position
 * and texture-coordinate attributes and its sampler. Each onDraw then binds that program, runs the
 * tasks queued with runOnDraw, points both attributes at two-float vertex buffers, binds the
 * texture on unit 0 and draws one four-vertex strip. Subclasses extend onInit to look up more
 * uniforms, onDrawArraysPre to set them for each draw, and onDestroy to free their own objects.
 * init must run with a current GL context before the first onDraw, and onOutputSizeChanged records
 * the size that subclasses read while drawing.
 */
package com.melsatra.android.gpuimage;

import android.opengl.GLES20;

import com.melsatra.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Draws one texture through a shader program into the bound framebuffer. Work queued with
 * runOnDraw runs on the GL thread at the start of the next onDraw.
 */
public class GPUImageFilter {
    /**
     * Copies the quad's position straight to clip space and hands only the xy of the texture
     * coordinate to the fragment shader.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Texture coordinates upside down, drawn instead of the caller's when the output is rotated.
     */
    private static final FloatBuffer ROTATED_TEXTURE;

    static {
        // Only the vertical flip is asked for, so each t becomes 1 - t: the bottom-left corner
        // samples (0, 1) instead of (0, 0).
        float[] coords = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        // GL reads vertex arrays from native memory, so the buffer must be direct and in the
        // platform's byte order, four bytes per float.
        ROTATED_TEXTURE = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, and GL reads from the current position, so it is
        // rewound to 0.
        ROTATED_TEXTURE.put(coords).position(0);
    }

    /**
     * Filled from any thread through runOnDraw and drained on the GL thread; the list itself is
     * the lock for both.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Zero until onInit has run; subclasses read it through getProgram.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * Only stored here; GPUImageFilterGroup binds it, and it is otherwise left to the caller.
     */
    protected int mTargetFb;
    protected boolean mRotated;
    private boolean mIsInitialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Final so that subclasses hook onInit; the flag is set only after onInit returns, so onDraw
     * draws nothing until every location has been looked up.
     */
    public final void init() {
        onInit();
        mIsInitialized = true;
    }

    public void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    public final void destroy() {
        mIsInitialized = false;
        // The flag is cleared first, and subclass onDestroy runs after the program is already
        // gone.
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mGLProgId);
        // Queued tasks run with this program current, so uniform values they set land on it, and
        // they are drained even when the check below then returns.
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return;
        }
        // A rotated filter ignores the caller's texture coordinates and always uses the vertically
        // flipped set.
        if (mRotated) {
            textureBuffer = ROTATED_TEXTURE;
        }
        // glVertexAttribPointer reads from the buffer's current position, so a buffer left
        // advanced by earlier use would shift every vertex.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler is told unit 0, the unit just made active.
        GLES20.glUniform1i(mGLUniformTexture, 0);
        // Runs after attributes and texture are bound and before the draw, which is where per-draw
        // uniforms must be set.
        onDrawArraysPre();
        // Four vertices in the order bottom left, bottom right, top left, top right make two
        // triangles that fill the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attribute arrays and the texture binding are reset so the next filter drawn does not
        // inherit them.
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void onDrawArraysPre() {
    }

    /**
     * The loop tests for emptiness each pass, so a task that queues another task sees it run in
     * the same drain.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    public int getProgram() {
        return mGLProgId;
    }

    /**
     * Safe to call from any thread; the task waits until the next onDraw on the GL thread.
     */
    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    /**
     * The framebuffer the filter's output is meant for; the caller binds it before onDraw.
     */
    public void setTargetFb(int targetFb) {
        mTargetFb = targetFb;
    }

    /**
     * Draws the image upside down, for a target whose rows run the other way.
     */
    public void setRotated(boolean rotated) {
        mRotated = rotated;
    }
}
