// Stand-in for ijkplayer (not served): hands playback on to Android's MediaPlayer, with the
// members the SDK's IjkSurfacePlayer calls.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mp = new MediaPlayer();
    private OnErrorListener onErrorListener;
    private boolean hasSource;

    /** MediaPlayer has no options: it decodes with MediaCodec and never starts on prepare. */
    public void setOption(int category, String name, long value) {
    }

    public void setDataSource(Context context, Uri uri) {
        try {
            mp.setDataSource(context, uri);
            hasSource = true;
        } catch (IOException e) {
            ioError();
        }
    }

    public void setDataSource(FileDescriptor fd) {
        try {
            mp.setDataSource(fd);
            hasSource = true;
        } catch (IOException e) {
            ioError();
        }
    }

    public void setDataSource(final IMediaDataSource source) {
        mp.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return source.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() throws IOException {
                return source.getSize();
            }

            @Override
            public void close() throws IOException {
                source.close();
            }
        });
        hasSource = true;
    }

    public void setDataSource(String path) {
        try {
            mp.setDataSource(path);
            hasSource = true;
        } catch (IOException e) {
            ioError();
        }
    }

    /**
     * Where ijkplayer's setDataSource methods throw IOException, these catch it and report it here
     * instead. The report comes synchronously, from within the setDataSource call, as
     * MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO. An error listener set only after
     * setDataSource never hears of it. hasSource stays false, so prepareAsync then does nothing.
     */
    private void ioError() {
        if (onErrorListener != null) {
            onErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Only once a source has opened: a failed one has already been reported through onError. */
    public void prepareAsync() {
        if (hasSource) mp.prepareAsync();
    }

    public void start() {
        mp.start();
    }

    public void pause() {
        mp.pause();
    }

    public void stop() {
        mp.stop();
    }

    public void release() {
        mp.release();
    }

    public void seekTo(long msec) {
        mp.seekTo((int) msec);
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public long getCurrentPosition() {
        return mp.getCurrentPosition();
    }

    public long getDuration() {
        return mp.getDuration();
    }

    public void setSurface(Surface surface) {
        mp.setSurface(surface);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mp.setScreenOnWhilePlaying(screenOn);
    }

    public void setAudioStreamType(int streamType) {
        mp.setAudioStreamType(streamType);
    }

    public void setVolume(float left, float right) {
        mp.setVolume(left, right);
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        mp.setOnPreparedListener(l == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                l.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        mp.setOnCompletionListener(l == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                l.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener l) {
        mp.setOnSeekCompleteListener(l == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer p) {
                l.onSeekComplete(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) {
        mp.setOnBufferingUpdateListener(l == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer p, int percent) {
                l.onBufferingUpdate(IjkMediaPlayer.this, percent);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener l) {
        onErrorListener = l;
        mp.setOnErrorListener(l == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                return l.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener l) {
        mp.setOnInfoListener(l == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer p, int what, int extra) {
                return l.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }
}
