/*
 * Serializable description of a template export: input and output, size, fps, duration, bitrate,
 * frame animations, filter name, matrices, sticker and render model. The render model is kept as a
 * class name and built by reflection in getRenderModel. That class needs a public constructor
 * taking a String, and its camera must be a CameraUtils.ResizableCamera. Unlike Request, the
 * matrices are stored and returned by reference, and the animation list is returned directly, so
 * callers change the request through them. The id uses the same hash of toString plus the current
 * time.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.extra.impl.FilterNameUtils;
import com.melsatra.insta360.arutils.metadata.ARMetadata;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.arutils.utils.Md5FileNameGenerator;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.IFrameAnimation;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.util.CameraUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.Matrix4;

public class TemplateRequest implements IRequest, Serializable {

    private static final long serialVersionUID = -5716848971747145333L;

    private String mOutput;

    private String mInput;

    private int mFps;

    /**
     * Created in the constructor and returned directly, so callers add animations to this list.
     */
    private List<IFrameAnimation> mFrameAnimations;

    private int mHeight;

    private int mWidth;

    private String mGPUImageFilter;

    private int mBitrate;

    /**
     * Both matrices start as new Matrix4 instances, so the getters never return null unless a
     * setter stores null.
     */
    private Matrix4 mPreMatrix = new Matrix4();

    private Matrix4 mPostMatrix = new Matrix4();

    /**
     * Class name turned back into a model by getRenderModel.
     */
    private String mRenderModel;

    /**
     * Passed to the model's camera each time getRenderModel builds a model.
     */
    private boolean mNeedAutoResize;

    private boolean mUseSeamless;

    private boolean mIsForegoundTask;

    private String mNotificationTitle;

    private String mNotificationContent;

    private StickerInfo mStickerInfo;

    private String mId;

    private ExtraDataOperator.Data mData;

    private ARMetadata mMetadata;

    private long mDuration;


    /**
     * Stores only the class name, so the request can be serialized.
     */
    public TemplateRequest(Class model) {
        mRenderModel = model.getName();
        mFrameAnimations = new ArrayList<>();
    }

    /**
     * Ids differ between calls unless both are generated in the same millisecond.
     */
    void generateId(){
        mId = new Md5FileNameGenerator().generate(toString()+"_"+System.currentTimeMillis());
    }

    public int getBitrate() {
        return mBitrate;
    }

    public long getDuration() {
        return mDuration;
    }

    public ExtraDataOperator.Data getExtraData() {
        return mData;
    }

    public int getFps() {
        return mFps;
    }

    public List<IFrameAnimation> getFrameAnimations() {
        return mFrameAnimations;
    }

    public GPUImageFilter getGPUImageFilter(Context context) {
        return FilterNameUtils.getFilterByName(context, mGPUImageFilter);
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String getId() {
        return mId;
    }

    public String getInput() {
        return mInput;
    }

    public ARMetadata getMetadata() {
        return mMetadata;
    }

    public String getOutput() {
        return mOutput;
    }

    public Matrix4 getPostMatrix() {
        return mPostMatrix;
    }

    public Matrix4 getPreMatrix() {
        return mPreMatrix;
    }

    /**
     * Builds a new model for the given input on each call. Reflection failures are printed and
     * give null. A ClassCastException, raised when the class is not a RenderModel or its camera is
     * not resizable, is not caught and reaches the caller.
     */
    public RenderModel getRenderModel(String input) {
        try {
            RenderModel model = (RenderModel) Class.forName(mRenderModel).getConstructor(String.class).newInstance(input);
            ((CameraUtils.ResizableCamera) model.getCamera()).setNeedAutoResize(mNeedAutoResize);
            return model;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public StickerInfo getStickerInfo() {
        return mStickerInfo;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public boolean isForegroundTask() {
        return mIsForegoundTask;
    }

    @Override
    public String notificationContent() {
        return mNotificationContent;
    }

    @Override
    public String notificationTitle() {
        return mNotificationTitle;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setForegoundTask(boolean foregoundTask) {
        mIsForegoundTask = foregoundTask;
    }

    public void setFps(int fps) {
        this.mFps = fps;
    }

    public void setGPUImageFilter(GPUImageFilter filter) {
        mGPUImageFilter = FilterNameUtils.getFilterName(filter);
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setInput(String input) {
        this.mInput = input;
    }

    public void setNeedAutoResize(boolean needAutoResize) {
        mNeedAutoResize = needAutoResize;
    }

    public void setNotificationContent(String notificationContent) {
        mNotificationContent = notificationContent;
    }

    public void setNotificationTitle(String notificationTitle) {
        mNotificationTitle = notificationTitle;
    }

    public void setOutput(String output) {
        this.mOutput = output;
    }

    /**
     * Stores the reference, so later changes to the caller's matrix show up in this request.
     */
    public void setPostMatrix(Matrix4 matrix) {
        mPostMatrix = matrix;
    }

    public void setPreMatrix(Matrix4 matrix) {
        mPreMatrix = matrix;
    }

    public void setStickerInfo(StickerInfo stickerInfo) {
        this.mStickerInfo = stickerInfo;
    }

    public void setUseSeamless(boolean useSeamless) {
        this.mUseSeamless = useSeamless;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * Hashed by generateId, so changing it changes the ids. It calls size on mFrameAnimations,
     * which the constructor creates.
     */
    @Override
    public String toString() {
        return "TemplateRequest{" +
                "mFps=" + mFps +
                "', mDuration=" + mDuration +
                "', mBitrate=" + mBitrate +
                ", mInput='" + mInput + '\'' +
                ", mOutput='" + mOutput + '\'' +
                ", mGPUImageFilter='" + mGPUImageFilter + '\'' +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mRenderModel='" + mRenderModel + '\'' +
                ", mFrameAnimations=" + mFrameAnimations + " size:" + mFrameAnimations.size() +
                "', mId='" + mId + '\'' +
                ", mNeedAutoResize='" + mNeedAutoResize +
                "', mPreMatrix='" + mPreMatrix +
                "', mPostMatrix='" + mPostMatrix +
                "', mMetadata=" + mMetadata +
                "', mStickerInfo=" + mStickerInfo +
                "', mUseSeamless=" + mUseSeamless +
                "', mIsForegoundTask=" + mIsForegoundTask +
                "', mNotificationTitle=" + mNotificationTitle +
                "', mNotificationContent=" + mNotificationContent +
                "', mData=" + mData +
                '\'' +
                '}';
    }

    /**
     * Stored with the request so that it travels along with the export.
     */
    public void updateExtraData(ExtraDataOperator.Data data) {
        mData = data;
    }

    public void updateMetadata(ARMetadata metadata) {
        mMetadata = metadata;
    }

    public boolean useSeamless() {
        return mUseSeamless;
    }

}
