/*
 * Wraps one of two player backends behind one feed-and-render interface. With ARPlayer, frames
 * from putInput go into a LiveHttpSource whose address is the player's data source; with
 * InstaPlayer, frames are put straight into the player. Both render to the Surface given to init.
 * Backend errors reach the listener on its Handler only while the adapter is inited and the
 * reporting player is still the current one. reset tears down whichever backend exists and clears
 * the inited flag.
 */
package com.melsatra.arcompose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.arplayer.LiveHttpSource;
import com.melsatra.nativeutils.Log;

class PlayerAdapter {
    private ARPlayer mARPlayer;
    private LiveHttpSource mLiveHttpSource;
    private boolean mInited;

    private static final String TAG = "PlayerAdapter";

    private InstaPlayer mInstaPlayer;
    private ErrorListener mErrorListener;
    private Handler mErrorHandler;

    public enum PlayerImpl {
        ARPlayer, InstaPlayer;
    }

    public interface ErrorListener {
        void onError(int error);
    }

    /**
     * setErrorListener must have been called before any backend error, since both the handler and
     * the listener are dereferenced here.
     */
    private void invokeErrorCallback(final int error) {
        mErrorHandler.post(new Runnable() {
            @Override
            public void run() {
                mErrorListener.onError(error);
            }
        });
    }

    // live
    public SurfaceClient getSurfaceClient() {
        // Returns the InstaPlayer when that backend is active. Otherwise it returns a new
        // SurfaceClient whose ImageInfo holds only the current System.nanoTime value, with
        // gyroMatrix left null.
        SurfaceClient surface;
        if (mInstaPlayer != null) {
            surface = mInstaPlayer;
        } else {
            Log.e(TAG, "todo: stab");
            surface = new SurfaceClient() {
                @Override
                public ImageInfo getImageInfo() {
                    ImageInfo info = new ImageInfo();
                    info.timestampNs = System.nanoTime();
                    return info;
                }
            };
        }
        return surface;
    }

    /**
     * For ARPlayer, a null format or zero fps leaves the LiveHttpSource setting untouched.
     * InstaPlayer gets the format as given and the fps truncated to int, so 29.97 becomes 29.
     */
    public void init(Context ctx, Looper looper, PlayerImpl selectedPlayer, String format, double fps, int srcWidth, int srcHeight, Surface renderSurface) {
        if (selectedPlayer == PlayerImpl.ARPlayer) {
            mARPlayer = new ARPlayer(ctx, looper);
            mARPlayer.setOption("enable_convert_to_yv12", false);
            mARPlayer.setOption("pause_playback_when_no_surface", true);
            mARPlayer.setOption("software_video_decoding_thread_count", 4);
            mARPlayer.setOption("suggest_no_delay", true);
            mARPlayer.setOption("output_renderer_fps", true);
            mLiveHttpSource = new LiveHttpSource();
            if (format != null) {
                mLiveHttpSource.setFormat(format);
            }
            if (fps != 0) {
                mLiveHttpSource.setFps(fps);
            }
            String srcAddr = mLiveHttpSource.getAddress();
            mARPlayer.setDataSource(srcAddr);
            mARPlayer.setSurface(renderSurface);

            Log.i(TAG, "live src addr: " + srcAddr);
            mARPlayer.setOnPreparedListener(new ARPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(ARPlayer player) {
                    // Playback starts on prepare only if the adapter has not been reset and this
                    // player is still current, so a late callback from a released player is
                    // ignored.
                    if (mInited && mARPlayer == player) {
                        mARPlayer.start();
                    }
                }
            });
            mARPlayer.setOnErrorListener(new ARPlayer.OnErrorListener() {
                @Override
                public void onError(ARPlayer player, int what, int information) {
                    if (mInited && mARPlayer == player) {
                        invokeErrorCallback(what);
                    }
                }
            });
            mARPlayer.setOnCompletionListener(new ARPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(ARPlayer player) {
                    Log.i(TAG, "player output eos");
                }
            });
            mARPlayer.prepareAsync();
        } else {
            mInstaPlayer = new InstaPlayer(looper);
            mInstaPlayer.setPreviewSurface(renderSurface);
            mInstaPlayer.setVideoSize(srcWidth, srcHeight);
            mInstaPlayer.setFormat(format);
            mInstaPlayer.setSourceStreamFPS((int) fps);
            mInstaPlayer.setOnErrorListener(new InstaPlayer.OnErrorListener() {
                @Override
                public void onError(InstaPlayer player, int error) {
                    if (mInited && mInstaPlayer == player) {
                        invokeErrorCallback(error);
                    }
                }
            });
            mInstaPlayer.start();
        }
        mInited = true;
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * Must follow init. Before init or after reset, mLiveHttpSource is null, so the call throws
     * NullPointerException.
     */
    public void putInput(ImageData imageData) {
        if (mInstaPlayer != null) {
            mInstaPlayer.put(imageData);
        } else {
            mLiveHttpSource.put(imageData.data, imageData.data_offset, imageData.data_size);
        }
    }

    /**
     * For ARPlayer, end-of-stream is sent and the live source stopped before the player is
     * released. With no backend, the call only clears mInited.
     */
    public void reset() {
        if (mARPlayer != null) {
            mLiveHttpSource.putEOS();
            mLiveHttpSource.stop();
            mLiveHttpSource = null;
            mARPlayer.release();
            mARPlayer = null;
        }
        if (mInstaPlayer != null) {
            mInstaPlayer.release();
            mInstaPlayer = null;
        }
        mInited = false;
    }

    public void setErrorListener(ErrorListener errorListener, Handler handler) {
        mErrorListener = errorListener;
        mErrorHandler = handler;
    }
}
