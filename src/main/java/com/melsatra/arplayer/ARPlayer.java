/*
 * Each MediaPlayer event is wrapped in a Runnable and posted to one handler, and that Runnable
 * reads the listener field only when it runs, so whichever listener is set at delivery time is
 * called. Errors from the String and FileDescriptor setDataSource overloads are held back and
 * turned into an error event by prepareAsync, while the Uri overload throws at once. Calls follow
 * MediaPlayer's own order: setDataSource, prepareAsync, wait for onPrepared, then start, pause,
 * seekTo and stop, with release last, which also drops events not yet delivered.
 */
package com.melsatra.arplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The SDK's video player. Its native engine is not available, so it plays through Android's
 * MediaPlayer, with the same calls, and its events reach the listeners on the given looper with
 * this player as the source. Options of the native engine are accepted and ignored; no gyro data
 * comes with the frames.
 */
public class ARPlayer {

    public interface OnPreparedListener {
        void onPrepared(ARPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(ARPlayer player);
    }

    public interface OnErrorListener {
        void onError(ARPlayer player, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(ARPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(ARPlayer player, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(ARPlayer player);
    }

    public interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(ARPlayer player, int fps);
    }

    /**
     * Loads the native libraries that software decoding (FFCodec) needs; without them it throws
     * UnsatisfiedLinkError naming the missing library.
     */
    public static class NativeLibsLoader {
        /**
         * synchronized keeps two threads from loading at the same time; arffmpeg is loaded before
         * arplayer, and repeated calls in the same class loader load nothing again.
         */
        public static synchronized void load() {
            System.loadLibrary("arffmpeg");
            System.loadLibrary("arplayer");
        }
    }

    /**
     * Owned by this player and freed only through release.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler;
    /**
     * Set by a failing String or FileDescriptor setDataSource and checked by prepareAsync.
     */
    private IOException dataSourceError;
    /**
     * These fields are read only inside the posted Runnables, so a change affects every event not
     * yet delivered.
     */
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;

    public ARPlayer(Context context, Looper looper) {
        // A null looper means events are delivered on the main thread.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check happens at delivery time, so clearing the listener also
                        // stops events already queued.
                        if (preparedListener != null) preparedListener.onPrepared(ARPlayer.this);
                    }
                });
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionListener != null) completionListener.onCompletion(ARPlayer.this);
                    }
                });
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true tells MediaPlayer the error is handled, so it does not go on to call
            // the completion listener.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(what, extra);
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoListener != null) infoListener.onInfo(ARPlayer.this, what, extra);
                    }
                });
                // MediaPlayer gets true at once; the listener's own return value comes later on
                // the handler and is dropped.
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, final int percent) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (bufferingUpdateListener != null) bufferingUpdateListener.onBufferingUpdate(ARPlayer.this, percent);
                    }
                });
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(ARPlayer.this);
                    }
                });
            }
        });
    }

    /**
     * Every listener call goes through here, so listeners run on the handler's thread in the order
     * MediaPlayer raised the events.
     */
    private void post(Runnable r) {
        handler.post(r);
    }

    private void reportError(final int what, final int extra) {
        post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) errorListener.onError(ARPlayer.this, what, extra);
            }
        });
    }

    /**
     * Unlike the other overloads, this one passes the IOException straight to the caller.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    /**
     * A source that can't be opened is reported through the error listener when prepareAsync runs.
     */
    public void setDataSource(String path) {
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            dataSourceError = e;
        }
    }

    public void setDataSource(FileDescriptor fd) {
        try {
            mediaPlayer.setDataSource(fd);
        } catch (IOException e) {
            dataSourceError = e;
        }
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            mediaPlayer.setDataSource(fd, offset, length);
        } catch (IOException e) {
            dataSourceError = e;
        }
    }

    public void prepareAsync() {
        if (dataSourceError != null) {
            // Reported as MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO through the handler, like
            // a MediaPlayer error; preparing is not attempted.
            reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        } else {
            mediaPlayer.prepareAsync();
        }
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public void release() {
        // Pending events are removed first, so no listener runs after the MediaPlayer is released.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Always true, whatever the source.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public long getCurrentPosition() {
        // Milliseconds, widened from MediaPlayer's int.
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * The gyro bytes of the current frame: none through MediaPlayer.
     */
    public ByteBuffer getGyro() {
        // Zero capacity, so readers find no gyro bytes.
        return ByteBuffer.allocate(0);
    }

    /**
     * Puts the current frame's time (originalPts, in microseconds) and the video size.
     */
    public boolean getMediaInfo(Bundle extras) {
        // Milliseconds times 1000 gives microseconds: 1500 ms becomes 1,500,000. Width and height
        // read 0 while MediaPlayer does not yet know the video size.
        extras.putLong("originalPts", mediaPlayer.getCurrentPosition() * 1000L);
        extras.putInt("width", mediaPlayer.getVideoWidth());
        extras.putInt("height", mediaPlayer.getVideoHeight());
        // true even when the size is still unknown.
        return true;
    }

    /**
     * Accepted and ignored, like the other setOption overloads.
     */
    public void setOption(String key, double value) {
    }

    public void setOption(String key, int value) {
    }

    public void setOption(String key, long value) {
    }

    public void setOption(String key, boolean value) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    /**
     * MediaPlayer reports no rendering rate, so this listener is never called.
     */
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener l) {
    }
}
