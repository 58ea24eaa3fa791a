package org.rajawali3d.materials.textures;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Stand-in for a class of the modified Rajawali build the SDK was written against, which
 * Rajawali 1.1.970 lacks: a video player that draws into the Surface of a StreamingTexture.
 * Its members are the ones the SDK's players implement and its callers use.
 */
public interface ISurfacePlayer {

    void initPlayer();

    void destroy();

    void onCreateSurface(Surface surface);

    void onReleaseSurface(Surface surface);

    void setDataSource(Context context, Uri uri) throws IOException;

    void setDataSource(FileDescriptor fd) throws IOException;

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException;

    void setDataSource(String path) throws IOException;

    void start();

    void pause();

    void resume();

    void stop();

    void seekTo(int milliseconds);

    boolean isPlaying();

    int getCurrentPosition();

    long getDuration();

    void setLooping(boolean looping);

    float getVolume();

    void setVolume(float volume);

    boolean getExtras(Bundle extras);

    String getGyro();

    void setOption(String key, double value);

    void setOption(String key, int value);

    void setOption(String key, long value);

    void setOption(String key, boolean value);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener l);

    void setOnCompletionListener(OnCompletionListener l);

    void setOnErrorListener(OnErrorListener l);

    void setOnInfoListener(OnInfoListener l);

    void setOnPreparedListener(OnPreparedListener l);

    void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener l);

    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    void setOnStateChangedListener(OnStateChangedListener l);

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(ISurfacePlayer player, int percent);
    }

    interface OnCompletionListener {
        void onCompletion(ISurfacePlayer player);
    }

    interface OnErrorListener {
        boolean onError(ISurfacePlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(ISurfacePlayer player, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(ISurfacePlayer player);
    }

    interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(ISurfacePlayer player, int fps);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(ISurfacePlayer player);
    }

    interface OnStateChangedListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onPositionChanged(long position, long duration);
    }
}
