/*
 * Turns gyro samples parsed from an extra-data string into per-frame 4x4 stabilization matrices.
 * The constructor reads the samples, the time offset, the device type and whether stabilization
 * starts enabled. getMatrix maps a presentation time in microseconds to sample indices, feeds
 * samples into a GyroStabilizer that feedGyro creates lazily, and reads back its predicted
 * rotation. A request up to 400 ms after the previous one keeps feeding from mDecIndex; any other
 * request flushes the stabilizer and refeeds the 100 ms before it. The last result and its time
 * are cached, so asking for the same time again returns a copy without feeding anything.
 */
package com.melsatra.arplayer;

import android.util.Log;

import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.insta360.arutils.protobuf.GyroInfo;
import com.melsatra.insta360.arutils.protobuf.PBExtraData;
import com.melsatra.insta360.arutils.protobuf.PBExtraDataOperator;
import com.melsatra.insta360.arutils.protobuf.PBGyroDataType;
import com.melsatra.insta360.arutils.protobuf.PBUtils;

import java.io.IOException;
import java.util.List;

public class GyroStabilizerDecoder {

    private static final String TAG = "GyroStabilizerDecoder";

    private boolean mApply;                             // 是否应用陀螺仪数据
    private boolean mIsDefaultApplyed;
    private List<GyroInfo> mGyroInfos;                  // gyroinfo
    private long mTimeOffsetMs;                         // 时间戳偏移量
    private PBGyroDataType mGyroDataType;               // 陀螺仪版本
    private GyroStabilizer mStabilizer;                 // 算法库
    private float[] mAccels = new float[3];             // 用于去抖动
    private float[] mGyro = new float[3];
    private double[] mMatrix = new double[9];

    private boolean mReleased;
    /**
     * Starting at Long.MAX_VALUE keeps an ordinary first request out of the reuse window, so it
     * takes the flush path.
     */
    private long mPreviousRequestPtsUs = Long.MAX_VALUE;
    private final float[] mPreviousResultMatrix = new float[16];

    /**
     * Index of the next sample the reuse path will feed; the flush path sets it to one past the
     * last sample it fed.
     */
    private int mDecIndex = -1;

    /**
     * If parsing yields null, mGyroInfos stays null and mApply stays false, so getMatrix returns
     * null and forceApply refuses. An empty sample list also turns mApply off, even when the
     * default flag is set.
     */
    public GyroStabilizerDecoder(String extraData) {
        PBExtraDataOperator pbExtraDataOperator = new PBExtraDataOperator(extraData);
        try {
            PBExtraData pbExtraData = pbExtraDataOperator.getPBExtraData();
            if (pbExtraData != null) {
                mGyroInfos = PBUtils.toList(pbExtraData.gyrodata.gyroData);
                mIsDefaultApplyed = pbExtraData.gyrodata.isApply;
                mTimeOffsetMs = pbExtraData.gyrodata.timeoffset;
                mGyroDataType = pbExtraData.gyrodata.type;
                mApply = mIsDefaultApplyed;
                if (mGyroInfos.isEmpty()) {
                    mApply = false;
                    Log.i(TAG, "gyro infos empty");
                } else {
                    Log.i(TAG, "gyro item count: " + mGyroInfos.size() + ", default apply: " + mIsDefaultApplyed + ", time offset: " + mTimeOffsetMs +
                            ", type: " + mGyroDataType + ", first: " + mGyroInfos.get(0).getTimestamp());
                }
            } else {
                Log.i(TAG, "no gyro data");
            }
        } catch (IOException e) {
            mApply = false;
            Log.i(TAG, "gyro data read parse io error");
        }
    }

    private static void await(Object lock) {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 向算法输入一条陀螺仪数据
    private void feedGyro(GyroInfo g) {
        if (mStabilizer == null) {
            // The IMU selector passed to the stabilizer is 1 unless the type is air, which gives
            // 2.
            int stabilizerIMU = 1;
            if (mGyroDataType == PBGyroDataType.PBGyroDataType_air) {
                stabilizerIMU = 2;
            } else if (mGyroDataType == PBGyroDataType.PBGyroDataType_nano) {
                stabilizerIMU = 1;
            }
            mStabilizer = new GyroStabilizer(stabilizerIMU, 4);
        }
        mAccels[0] = (float) g.getGravity_x();
        mAccels[1] = (float) g.getGravity_y();
        mAccels[2] = (float) g.getGravity_z();
        mGyro[0] = (float) g.getRotation_x();
        mGyro[1] = (float) g.getRotation_y();
        mGyro[2] = (float) g.getRotation_z();
        // air 的数据翻转 x/z 轴
        if (mGyroDataType == PBGyroDataType.PBGyroDataType_air) {
            mAccels[0] = -mAccels[0];
            mAccels[2] = -mAccels[2];
            mGyro[0] = -mGyro[0];
            mGyro[2] = -mGyro[2];
        }
        double timeSeconds = g.getTimestamp() / 1000.0;
        // 时间戳单位为秒
        mStabilizer.inputGyroData(mAccels, mGyro, timeSeconds);
    }

    /**
     * Asks for a prediction 0.0 s ahead and writes it into a new array on each call, so the caller
     * owns the returned matrix.
     */
    private float[] fetchGyroMatrix(boolean noYawDrifting) {
        if (!noYawDrifting) {
            mStabilizer.getPredictedMatrix(mMatrix, 0.0);
        } else {    // 去除偏航旋转
            mStabilizer.getPredictedMatrixWithoutYawRoation(mMatrix, 0.0);
        }
        float[] res = new float[16];
        matrix3x3To4x4(mMatrix, res);
        return res;
    }

    /**
     * Dropping the stabilizer means the next feedGyro builds a fresh one with no history.
     */
    private void gyroFlush() {
        Log.i(TAG, "flush");
        if (mStabilizer != null) {
            mStabilizer.release();
            mStabilizer = null;
        }
    }

    // timestamp convert to ptsUs (毫秒->微秒)
    private long gyroTimestampToPtsUs(long timestamp) {
        // Example: timestamp 5000 ms with an offset of 200 ms gives (5000 - 200) * 1000 =
        // 4,800,000 us.
        return (timestamp - mTimeOffsetMs) * 1000;
    }

    // 3x3的矩阵 转 4x4
    private static void matrix3x3To4x4(double[] src, float[] dst) {
        dst[0] = (float) src[0];
        dst[1] = (float) src[1];
        dst[2] = (float) src[2];
        dst[3] = 0;
        dst[4] = (float) src[3];
        dst[5] = (float) src[4];
        dst[6] = (float) src[5];
        dst[7] = 0;
        dst[8] = (float) src[6];
        dst[9] = (float) src[7];
        dst[10] = (float) src[8];
        dst[11] = 0;
        dst[12] = 0;
        dst[13] = 0;
        dst[14] = 0;
        dst[15] = 1;
    }

    private void release() {
        // The flag makes repeated calls harmless; finalize is the only caller.
        if (!mReleased) {
            mReleased = true;
            if (mStabilizer != null) {
                mStabilizer.release();
                mStabilizer = null;
            }
        }
    }

    /**
     * Binary search for the last sample whose pts is <= ptsUs, or 0 if every sample is later.
     * Rounding mid up keeps l = mid from looping forever. Example: pts 0, 10000, 20000 and ptsUs
     * 15000 gives 1. The list must not be empty.
     */
    private int search(long ptsUs) {
        int l = 0;
        int r = mGyroInfos.size() - 1;
        while (l != r) {
            int mid = (l + r + 1) / 2;
            long timestamp = mGyroInfos.get(mid).getTimestamp();
            long currentPtsUs = gyroTimestampToPtsUs(timestamp);
            if (currentPtsUs > ptsUs) {
                r = mid - 1;
            } else {
                l = mid;
            }
        }
        return l;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public void forceApply(boolean apply) {
        if (mGyroInfos == null || mGyroInfos.isEmpty()) {
            Log.w(TAG, "no gyro data");
            return;
        }
        mApply = apply;
    }

    public float[] getMatrix(long ptsUs, boolean noYawDrifting) {
        if (!mApply) {
            return null;
        }
        float[] result;
        // A clone is returned, so a caller that changes it cannot corrupt the cache.
        if (ptsUs == mPreviousRequestPtsUs) {
            // 重复帧, 直接返回上一次的矩阵
            result = mPreviousResultMatrix.clone();
        } else {
            // 检查时间戳是否在陀螺仪数据范围内
            if (ptsUs < gyroTimestampToPtsUs(mGyroInfos.get(0).getTimestamp())
                    || ptsUs > gyroTimestampToPtsUs(mGyroInfos.get(mGyroInfos.size() - 1).getTimestamp())) {
                return null;
            }
            // Reuse covers forward moves of at most 400000 us; a seek backward or a longer jump
            // falls to the flush path.
            boolean canReuse = ptsUs >= mPreviousRequestPtsUs && ptsUs <= mPreviousRequestPtsUs + 400000;
            if (canReuse) { // 不重算, 从上次的位置继续喂入后续数据
                result = null;
                // Feeds each sample whose pts is <= ptsUs, starting at mDecIndex, then reads the
                // matrix. If every sample has already been fed, the loop never runs and result
                // stays null.
                while (mDecIndex < mGyroInfos.size()) {
                    if (mDecIndex != mGyroInfos.size() - 1
                            && gyroTimestampToPtsUs(mGyroInfos.get(mDecIndex + 1).getTimestamp()) <= ptsUs) {   // 下一个仍在此帧范围内，前进
                        feedGyro(mGyroInfos.get(mDecIndex++));
                    } else { // 下一个gyroInfo已经在下一帧之后了，取出矩阵, 同时下标+1
                        // At the last index, or when the next sample belongs to a later frame, the
                        // current sample is fed only if it is not itself in the future.
                        if (gyroTimestampToPtsUs(mGyroInfos.get(mDecIndex).getTimestamp()) <= ptsUs) {
                            feedGyro(mGyroInfos.get(mDecIndex++));
                        }
                        result = fetchGyroMatrix(noYawDrifting);
                        break;
                    }
                }
            } else {
                // 超出窗口，重置算法并重算矩阵
                Log.i(TAG, "flush... previous ptsUs: " + mPreviousRequestPtsUs + ", cur: " + ptsUs);
                gyroFlush();

                // 从当前时间之前 100ms 开始重新喂入
                final long gyroFeedSpan = 100000L;
                // Example: samples every 5 ms and ptsUs 1,000,000 gives s at pts 900,000 and e at
                // 1,000,000, so 21 samples are fed. A start before the first sample is clamped to
                // index 0.
                int s = search(ptsUs - gyroFeedSpan);   // 起始下标
                int e = search(ptsUs);                  // 当前下标
                for (int i = s; i < e; ++i) {
                    feedGyro(mGyroInfos.get(i));
                }
                feedGyro(mGyroInfos.get(e)); // 最后一帧
                result = fetchGyroMatrix(noYawDrifting);
                mDecIndex = e + 1;
            }

            if (result == null) {
                Log.w(TAG, "no matrix at ptsUs: " + ptsUs);
                return null;
            }

            // The cache changes only after a matrix was produced, so a failed request leaves the
            // reuse window where it was.
            mPreviousRequestPtsUs = ptsUs;
            System.arraycopy(result, 0, mPreviousResultMatrix, 0, result.length);
        }
        return result;
    }

    public boolean isDefaultApplyed() {
        return mIsDefaultApplyed;
    }
}
