/*
 * Runs one export request on the thread that calls run, and blocks that thread until the export
 * ends. run registers the request's metadata and extra data against the input path and builds an
 * ARTextureComposer. It copies the Request's settings into the composer, starts it asynchronously,
 * and then waits on a semaphore. onComplete, onError and cancel each release the composer, report
 * one outcome through Task's broadcast methods and release the semaphore, which wakes run.
 * onProgress forwards progress as broadcasts. However run ends, its finally block turns seamless
 * work off and removes the request id from the shared task map.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.text.TextUtils;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arcompose.ARCompose;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ExifTools;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.export.offscreen.ARTextureComposer;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;

class ExportTask extends Task implements ARCompose.OnCompleteListener, ARCompose.OnErrorListener, ARCompose.OnProgressListener {

    private final static String TAG = "ExportTask";

    /**
     * Starts with zero permits, so waitEnd blocks until onComplete, onError or cancel releases
     * one.
     */
    private Semaphore mSemaphore = new Semaphore(0);

    private ARTextureComposer mARComposer;

    private Request mRequest;

    /**
     * Set by cancel and checked by checkCancel between the setup steps in run.
     */
    private boolean mCancel;

    /**
     * Map shared with whoever created the task, keyed by request id; run removes this task's id in
     * its finally block.
     */
    private Map mTaskMap;

    public ExportTask(Context context, Map taskMap, Request request) {
        mRequest = request;
        // Stored in Task's mContext, which every send method needs to build and send its
        // broadcast.
        mContext = context;
        mTaskMap = taskMap;
        Log.i("xym", "ExportTask init:" + mRequest.toString());
    }

    /**
     * The exception sends run to its StopExportException handler, which only releases the
     * composer, because cancel has already broadcast the outcome.
     */
    private void checkCancel() throws StopExportException {
        if (mCancel) {
            throw new StopExportException("cancel task!!!");
        }
    }


    /**
     * Reached from cancel, from each composer callback and from run's handler. Being synchronized
     * and nulling the field afterwards means each composer's release runs only once, and later
     * calls do nothing.
     */
    private synchronized void release() {
        if (mARComposer != null) {
            Log.i(TAG, "realese arcompose:" + mRequest.getId());
            mARComposer.release();
            mARComposer = null;
        }
    }

    /**
     * Rejects an empty input or output and a negative width or height, though a size of zero
     * passes. Video types need a bitrate above zero, so a bitrate of 0 throws; other types use
     * quality instead, which defaults to 100 in Request. This object is registered as the error,
     * progress and complete listener.
     */
    private void setConfigByType(ARTextureComposer arTextureComposer, int type) throws ExportParamsException {
        if (TextUtils.isEmpty(mRequest.getInput()) || TextUtils.isEmpty(mRequest.getOutput()) || mRequest.getWidth() < 0 || mRequest.getHeight() < 0) {
            android.util.Log.e(TAG, "input output width height error!! width:" + mRequest.getWidth() + " height:" + mRequest.getHeight() + " input:" + mRequest.getInput() + " output:" + mRequest.getOutput());
            throw new ExportParamsException("input output width height error!!");
        }
        if (ARComposerConfig.isVideoType(type)) {
            if (mRequest.getBitrate() <= 0) {
                android.util.Log.e(TAG, "bitrate has not set!!!");
                throw new ExportParamsException("bitrate has not set!!!");
            }
            arTextureComposer.setBitrate(mRequest.getBitrate());
        } else {
            arTextureComposer.setQuality(mRequest.getQuality());
        }

        arTextureComposer.setOnErrorListener(this);
        arTextureComposer.setOnProgressListener(this);
        arTextureComposer.setOnCompleteListener(this);
        arTextureComposer.setInput(mRequest.getInput());
        arTextureComposer.setOutput(mRequest.getOutput());
        arTextureComposer.setHeight(mRequest.getHeight());
        arTextureComposer.setWidth(mRequest.getWidth());
        arTextureComposer.setUseHardwareEncoder(mRequest.useHardwareEncoder());
        arTextureComposer.setUseHardwareDecoder(mRequest.useHardwareDecoder());


        // A color of 0 counts as unset and leaves the composer's color untouched.
        if(mRequest.getColor() != 0){
            arTextureComposer.setColor(mRequest.getColor());
        }
        // Passed on whether or not a sticker was set.
        arTextureComposer.setStickerInfo(mRequest.getSticker());
        // The filter is rebuilt from the name stored in the request and applied only when that
        // lookup yields one.
        GPUImageFilter gpuImageFilter = mRequest.getGPUImageFilter(mContext);
        if (gpuImageFilter != null) {
            arTextureComposer.setGPUImageFilter(gpuImageFilter);
        }

        // Each getPreMatrix call builds a new Matrix4, so the check and the setter make two
        // instances and the composer gets the second. The same holds for getPostMatrix.
        if (mRequest.getPreMatrix() != null) {
            arTextureComposer.setPreMatrix(mRequest.getPreMatrix());
        }

        if (mRequest.getPostMatrix() != null) {
            arTextureComposer.setPostMatrix(mRequest.getPostMatrix());
        }

        if (!TextUtils.isEmpty(mRequest.getOffset())) {
            arTextureComposer.setOffset(mRequest.getOffset());
        }

        // A fov or distance of 0 or less counts as unset.
        if (mRequest.getFov() > 0) {
            arTextureComposer.setFov(mRequest.getFov());
        }

        if (mRequest.getDistance() > 0) {
            arTextureComposer.setDistance(mRequest.getDistance());
        }
    }

    /**
     * An interrupt ends the wait early, and run goes on to its finally block.
     */
    private void waitEnd() {
        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the serial number, times, GPS, IP, camera type, firmware and version from the input's
     * extra data to the output's. It marks the output as "stitch", stamps the export time and
     * saves the result to the output path. Any exception here is caught by onComplete.
     */
    private void writeExtraData() {
        ExtraDataOperator.Data inputExtraData = ExtraDataOperator.getInstace().getData(mRequest.getInput());
        ExtraDataOperator.Data outputExtraData = ExtraDataOperator.getInstace().getData(mRequest.getOutput());

        outputExtraData.setFileType("stitch");
        outputExtraData.setVersion(inputExtraData.getVersion());
        outputExtraData.getInfo().setSerialNumber(inputExtraData.getInfo().getSerialNumber());
        outputExtraData.getInfo().setCreationTime(inputExtraData.getInfo().getCreationTime());
        outputExtraData.getInfo().setGps(inputExtraData.getInfo().getGps());
        outputExtraData.getInfo().setIp(inputExtraData.getInfo().getIp());
        outputExtraData.getInfo().setExportTime(System.currentTimeMillis());
        outputExtraData.getInfo().setCameraType(inputExtraData.getInfo().getCameraType());
        outputExtraData.getInfo().setFirmwareVersion(inputExtraData.getInfo().getFirmwareVersion());

        ExtraDataOperator.getInstace().save(mRequest.getOutput());
    }

    /**
     * Also called by run when the parameters are invalid. Releasing the semaphore wakes a run
     * blocked in waitEnd. Because Task's mSendFlag lets only the first outcome through, a later
     * onComplete or onError sends nothing.
     */
    @Override
    public void cancel() {
        Log.i("xym", "cancel : " + mRequest.getId());
        mCancel = true;
        release();
        sendCancel(mRequest.getId());
        mSemaphore.release();
    }


    @Override
    public void onComplete() {
        Log.i("xym", "onComplete : " + mRequest.getId());
        // The composer is released before post-processing, so the output file is no longer being
        // written.
        release();
        try {
            File inputFile = new File(mRequest.getInput());
            File outputFile = new File(mRequest.getOutput());
            if (inputFile.exists() && outputFile.exists()) {
                ISource inputSource = SourceFactory.create(mRequest.getInput());
                ISource outputSource = SourceFactory.create(mRequest.getOutput());
                // EXIF and extra data are copied only when both files resolve to image sources;
                // video exports skip this step. Failures here are only logged, and the finish
                // broadcast is still sent.
                if (inputSource != null && outputSource != null
                        && inputSource.getType() == SOURCE_TYPE.IMAGE && outputSource.getType() == SOURCE_TYPE.IMAGE) {
                    ExifTools.copyExifFromOtherFile(mRequest.getInput(), mRequest.getOutput());
                    writeExtraData();
                }
            }
        }catch (Throwable e){
            Log.e("error","e:"+e);
        }
        sendFinish(mRequest.getId());
        mSemaphore.release();
    }

    @Override
    public void onError(int code) {
        Log.i("xym", "onError : " + mRequest.getId());
        release();
        sendError(mRequest.getId(), code);
        mSemaphore.release();
    }

    /**
     * Not limited by mSendFlag; the int progress is widened to the float parameter of
     * sendProgress.
     */
    @Override
    public void onProgress(int progress) {
        sendProgress(mRequest.getId(), progress);
    }

    @Override
    public void run() {
        // Sets Task's mIsRunning.
        super.run();
        try {
            Log.i(TAG, "run begin:" + mRequest.getId() + " threadId:" + Thread.currentThread().getId());
            checkCancel();
            // SeamlessWorker comes from getInstance and outlives this task, so the finally block
            // resets it to false and the next task does not inherit this setting.
            SeamlessWorker.getInstance().setEnabled(mRequest.useSeamless());
            // Registered against the input path before the composer is built.
            ARMetadataRetriever.getInstance().updateARMetadata(mRequest.getInput(), mRequest.getMetadata());
            ExtraDataOperator.getInstace().updateData(mRequest.getInput(), mRequest.getExtraData());
            checkCancel();
            mARComposer = new ARTextureComposer(mContext, mRequest.getType());
            checkCancel();
            setConfigByType(mARComposer, mRequest.getType());
            checkCancel();
            // Returns at once; the outcome arrives through the listener callbacks registered in
            // setConfigByType.
            mARComposer.startAsync();
            checkCancel();
            waitEnd();
        } catch (StopExportException s) {
            Log.e(TAG, "error:" + s.getMessage());
            release();
        } catch (ExportParamsException e) {
            cancel();
        } catch (RuntimeException e) {
            // ARCompose throws when its native libraries could not be loaded.
            Log.e(TAG, "export failed: " + e);
            // Reports Task's DEAD_CODE, 999, as the error code.
            onError(DEAD_CODE);
        } finally {
            SeamlessWorker.getInstance().setEnabled(false);
            Log.i(TAG, "run end:" + mRequest.getId());
            // Runs on every path, so the id leaves the map even after a failure.
            mTaskMap.remove(mRequest.getId());
        }

    }


}
