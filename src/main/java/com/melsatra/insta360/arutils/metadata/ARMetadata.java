package com.melsatra.insta360.arutils.metadata;

import java.io.Serializable;

/**
 * 远征媒体信息统一封装类
 * 
 * 所有metadata相关参数，从该类对象中获取
 * 
 * 使用该类的局限性：
 * 由于不同奔溃型的媒体对metadata的支持不一致，所以使用某项metadata参数时，应该先确认该类型的媒体是否支持该metadata参数。
 * 否则，在调用该对象的getter时，得到的值是默认值，无法辨别是否是metadata默认值。
 */
public class ARMetadata implements Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4941405884277131535L;
    
    /**
     * Fields are package-private and mError has no setter. Values a media type does not carry keep
     * Java defaults (null, 0), which look the same as real values. Renaming or retyping a field
     * changes the serialized form.
     */
    String mOffset;
    
    String mComment;
    
    int mWidth;
    
    int mHeight;
    
    /**
     * Stored as int: setBitrate takes an int and getBitrate widens it to long.
     */
    int mBitrate;
    
    long mDurtation;
    
    /**
     * 0 没有问题 其他为错误
     */
    int mError = 0;
    
    String mSpherical;
    
    /**
     * @return offset - 陀螺仪校正参数
     */
    public String getOffset()
    {
        return mOffset;
    }
    
    /**
     * @return comment - 用户描述
     */
    public String getComment()
    {
        return mComment;
    }
    
    /**
     * @return width - 视频/图像width
     */
    public int getWidth()
    {
        return mWidth;
    }
    
    /**
     * @return height - 视频/图像height
     */
    public int getHeight()
    {
        return mHeight;
    }
    
    /**
     * @return bitrate - 视频码率
     */
    public long getBitrate()
    {
        return mBitrate;
    }
    
    /**
     * @return durtation - 视频时长
     */
    public long getDurtation()
    {
        return mDurtation;
    }
    
    /**
     * @return 0 - 成功<br>
     *         非0 - 失败
     */
    public int getError()
    {
        return mError;
    }
    
    /**
     * @return 全景格式 - 这个是描述这个视频、图片是普通的全景图/视频， 还是流模式的全景
     */
    public String getSpherical()
    {
        return mSpherical;
    }
    
    /**
     * @param offset 陀螺仪校正参数
     */
    public void setOffset(String offset)
    {
        this.mOffset = offset;
    }
    
    /**
     * @param comment 用户描述
     */
    public void setComment(String comment)
    {
        this.mComment = comment;
    }
    
    /**
     * @param width 视频/图像width
     */
    public void setWidth(int width)
    {
        this.mWidth = width;
    }
    
    /**
     * @param height 视频/图像height
     */
    public void setHeight(int height)
    {
        this.mHeight = height;
    }
    
    /**
     * @param bitrate 视频码率
     */
    public void setBitrate(int bitrate)
    {
        this.mBitrate = bitrate;
    }
    
    /**
     * @param durtation 视频时长
     */
    public void setDurtation(long durtation)
    {
        this.mDurtation = durtation;
    }
    
    /**
     * @param spherical 设置该媒体是普通全景/流模式全景
     */
    public void setSpherical(String spherical)
    {
        this.mSpherical = spherical;
    }
    
    /**
     * Null string fields print as "null". mError is included, so failed retrievals show their code
     * in logs.
     */
    @Override
    public String toString()
    {
        return "ARMetadata{" + "mOffset='" + mOffset + '\'' + ", mComment='" + mComment + '\'' + ", mWidth=" + mWidth
            + ", mHeight=" + mHeight + ", mBitrate=" + mBitrate + ", mDurtation=" + mDurtation + ", mError=" + mError
            + ", mSpherical=" + mSpherical + '}';
    }
}
