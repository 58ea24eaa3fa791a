/*
 * Serializable description of one export job, which ExportTask reads to configure the composer.
 * Values that do not serialize directly are kept in a form that does: the filter as a name from
 * FilterNameUtils, and the matrices as double arrays that are copied on set and rebuilt into a new
 * Matrix4 on each get. generateId hashes toString plus the current time with Md5FileNameGenerator,
 * so the id reflects the field values when it is called and stays null until then. Extra data and
 * metadata are carried along so that ExportTask can register them against the input path before
 * exporting.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.extra.impl.FilterNameUtils;
import com.melsatra.insta360.arutils.metadata.ARMetadata;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.arutils.utils.Md5FileNameGenerator;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;

import java.io.Serializable;

import org.rajawali3d.math.Matrix4;

public class Request implements IRequest, Serializable {
    private static final long serialVersionUID = -2307356477466608568L;

    private String mInput;

    private String mOutput;

    /**
     * ExportTask requires this to be above zero for video types.
     */
    private int mBitrate;

    private String mOffset;

    private int mType;

    private int mHeight;

    private int mWidth;

    private String mGPUImageFilter;

    /**
     * ExportTask treats 0 as unset.
     */
    private int mColor;

    private StickerInfo mSticker;

    /**
     * ExportTask applies this and mDistance only when they are above zero.
     */
    private double mFov;

    private double mDistance;

    /**
     * Kept as values, since Matrix4 is not Serializable.
     */
    private double[] mPreMatrix;

    private double[] mPostMatrix;

    /**
     * Used instead of the bitrate for types that are not video.
     */
    private int mQuality = 100;

    /**
     * Only stored and returned by isSeparate; ExportTask never reads it.
     */
    private boolean mSeparate = false;

    private boolean mUseHardwareEncoder = true;

    private boolean mUseHardwareDecoder = true;

    private boolean mUseSeamless;

    private boolean mIsForegoundTask;

    private String mNotificationTitle;

    private String mNotificationContent;

    /**
     * Null until generateId runs.
     */
    private String mId;

    private ExtraDataOperator.Data mData;

    private ARMetadata mMetadata;

    public Request(int type) {
        mType = type;
    }

    /**
     * The millisecond timestamp makes identical requests get different ids, unless both ids are
     * generated in the same millisecond.
     */
    void generateId(){
        mId = new Md5FileNameGenerator().generate(toString()+"_"+System.currentTimeMillis());
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int getColor() {
        return mColor;
    }

    public double getDistance() {
        return mDistance;
    }

    public ExtraDataOperator.Data getExtraData() {
        return mData;
    }

    public double getFov() {
        return mFov;
    }

    /**
     * Builds a new filter from the stored name on each call, which is why a Context is needed.
     */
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

    public String getOffset() {
        return mOffset;
    }

    public String getOutput() {
        return mOutput;
    }

    /**
     * Returns a fresh Matrix4 each time, so a caller that changes it does not change the stored
     * values.
     */
    public Matrix4 getPostMatrix() {
        return mPostMatrix == null ? null : new Matrix4(mPostMatrix);
    }

    public Matrix4 getPreMatrix() {
        return mPreMatrix == null ? null : new Matrix4(mPreMatrix);
    }

    public int getQuality() {
        return mQuality;
    }

    public StickerInfo getSticker() {
        return mSticker;
    }

    public int getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public boolean isForegroundTask() {
        return mIsForegoundTask;
    }

    public boolean isSeparate() {
        return mSeparate;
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

    public void setColor(int mColor) {
        this.mColor = mColor;
    }

    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    public void setForegoundTask(boolean foregoundTask) {
        mIsForegoundTask = foregoundTask;
    }

    public void setFov(double fov) {
        this.mFov = fov;
    }

    /**
     * Only the name from FilterNameUtils is kept; getGPUImageFilter rebuilds a filter from it.
     */
    public void setGPUImageFilter(GPUImageFilter filter) {
        mGPUImageFilter = FilterNameUtils.getFilterName(filter);
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public void setInput(String input) {
        this.mInput = input;
    }

    public void setNotificationContent(String notificationContent) {
        mNotificationContent = notificationContent;
    }

    public void setNotificationTitle(String notificationTitle) {
        mNotificationTitle = notificationTitle;
    }

    public void setOffset(String offset) {
        this.mOffset = offset;
    }

    public void setOutput(String output) {
        this.mOutput = output;
    }

    public void setPostMatrix(Matrix4 matrix) {
        // Cloned so that later changes to the caller's matrix do not reach the request.
        this.mPostMatrix = matrix == null ? null : matrix.getDoubleValues().clone();
    }

    public void setPreMatrix(Matrix4 matrix) {
        this.mPreMatrix = matrix == null ? null : matrix.getDoubleValues().clone();
    }

    public void setQuality(int quality) {
        this.mQuality = quality;
    }

    public void setSeparate(boolean isSeparate) {
        this.mSeparate = isSeparate;
    }

    public void setSticker(StickerInfo sticker) {
        this.mSticker = sticker;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setUseHardwareDecoder(boolean mUseHardwareDecoder) {
        this.mUseHardwareDecoder = mUseHardwareDecoder;
    }

    public void setUseHardwareEncoder(boolean mUseHardwareEncoder) {
        this.mUseHardwareEncoder = mUseHardwareEncoder;
    }

    public void setUseSeamless(boolean useSeamless) {
        this.mUseSeamless = useSeamless;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    /**
     * generateId hashes this string, so changing its fields changes the ids. The matrix arrays
     * appear as Java's default array string, not their values.
     */
    @Override
    public String toString() {
        return "Request{" +
                "mInput='" + mInput + '\'' +
                ", mOutput='" + mOutput + '\'' +
                ", mBitrate=" + mBitrate +
                ", mOffset='" + mOffset + '\'' +
                ", mType=" + mType +
                ", mHeight=" + mHeight +
                ", mWidth=" + mWidth +
                ", mGPUImageFilter='" + mGPUImageFilter + '\'' +
                ", mColor=" + mColor +
                "', mSticker=" + mSticker +
                "', mFov=" + mFov +
                ", mDistance=" + mDistance +
                "', mPreMatrix=" + mPreMatrix +
                ", mPostMatrix=" + mPostMatrix +
                "', mQuality=" + mQuality +
                ", mUseHardwareEncoder=" + mUseHardwareEncoder +
                ", mUseHardwareDecoder=" + mUseHardwareDecoder +
                "', mUseSeamless=" + mUseSeamless +
                "', mIsForegoundTask=" + mIsForegoundTask +
                "', mNotificationTitle=" + mNotificationTitle +
                "', mNotificationContent=" + mNotificationContent +
                "', mId='" + mId + '\'' +
                '}';
    }

    /**
     * Stored so that ExportTask can pass it to ExtraDataOperator for the input path.
     */
    public void updateExtraData(ExtraDataOperator.Data data) {
        mData = data;
    }

    /**
     * Stored so that ExportTask can pass it to ARMetadataRetriever for the input path.
     */
    public void updateMetadata(ARMetadata metadata) {
        mMetadata = metadata;
    }

    public boolean useHardwareDecoder() {
        return mUseHardwareDecoder;
    }

    public boolean useHardwareEncoder() {
        return mUseHardwareEncoder;
    }

    public boolean useSeamless() {
        return mUseSeamless;
    }

}
