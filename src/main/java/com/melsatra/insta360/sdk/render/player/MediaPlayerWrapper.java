/*
 * Wraps an Android MediaPlayer behind the ISurfacePlayer interface and keeps its own PlayerState
 * copy of the player's lifecycle, which playback calls check before touching the player; a call in
 * the wrong state is logged instead of thrown. The constructor makes a main-looper Handler and
 * calls initPlayer, which schedules the 50 ms polling run and builds a MediaPlayer whose listeners
 * update the state and forward events to the PlayerCallback and the registered listeners. A
 * setDataSource call starts asynchronous preparation; once onPrepared sets PREPARED, start, pause,
 * resume, seekTo and stop can act. destroy ends the polling and releases the player.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.FileDescriptor;
import java.io.IOException;

import org.rajawali3d.materials.textures.ISurfacePlayer;

class MediaPlayerWrapper implements Runnable, ISurfacePlayer {
    /**
     * Null after destroy; the playback methods check for null and then do nothing.
     */
    private MediaPlayer mediaPlayer;
    private OnStateChangedListener stateChangedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnPreparedListener preparedListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnInfoListener infoListener;

    /**
     * Bound to the main looper, so the polling run and every posted state notification execute on
     * the main thread.
     */
    private Handler handler;
    private PlayerCallback callback;
    /**
     * Looping is done by this wrapper: the completion listener restarts playback instead of
     * MediaPlayer.setLooping being used.
     */
    private boolean looping = false;

    /**
     * Cached so it can be reapplied when a new source is prepared and returned by getVolume.
     */
    private float volume = 1.0f;
    /**
     * Mirrors the MediaPlayer state machine; it is changed both by the methods here and by the
     * MediaPlayer error, completion and prepared callbacks.
     */
    private PlayerState state = PlayerState.IDLE;

    /**
     * The callback must be non-null before any setDataSource call, because each one asks it for a
     * Context.
     */
    public MediaPlayerWrapper(PlayerCallback callback) {
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        initPlayer();
    }

    private void postToMainThread(Runnable r) {
        handler.post(r);
    }

    /**
     * PREPARED, STARTED, PAUSED and PLAYBACKCOMPLETED: the states that allow stop and seekTo.
     */
    private boolean isPrepared() {
        return state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED;
    }

    /**
     * A player in the ERROR state takes a new source only after reset, which leaves it IDLE; the
     * wrapper counts that as INITIALIZED, so the new source is prepared.
     */
    private void resetAfterError() {
        if (state == PlayerState.ERROR) {
            mediaPlayer.reset();
            state = PlayerState.INITIALIZED;
        }
    }

    /**
     * Used when a call arrives in a state that does not allow it; the description is appended
     * straight after the state name.
     */
    private void logStateError(String des) {
        Insta360Log.e("error", "========================================");
        Insta360Log.e("error", "====mState:" + state + des);
        Insta360Log.e("error", "========================================");
    }

    @Override
    public void destroy() {
        Insta360Log.i("InstaMediaPlayer", "destroy");
        if (mediaPlayer != null) {
            if (handler != null) {
                // Ends the self-rescheduling polling run, so no position updates follow destroy.
                handler.removeCallbacks(this);
            }
            try {
                // stop is called only in the prepared states, the ones where MediaPlayer allows
                // it.
                if (isPrepared()) {
                    mediaPlayer.stop();
                }
                state = PlayerState.STOPPED;
                // Listeners are detached before release so no MediaPlayer event reaches this
                // wrapper once the player is gone.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.release();
                state = PlayerState.IDLE;
                mediaPlayer = null;
            } catch (Exception e) {
                Insta360Log.e("error", "MediaPlayer release has error !!!");
            }
            // onStopped is posted even when release threw, in which case mediaPlayer stays
            // non-null.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            });
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 unless the player exists and is STARTED, PAUSED or PLAYBACKCOMPLETED; a
        // PREPARED player also reports 0.
        return mediaPlayer != null ? state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED ? mediaPlayer.getCurrentPosition() : 0 : 0;
    }

    /**
     * Like getCurrentPosition, this gives 0 in PREPARED, so the duration is known only once
     * playback has started.
     */
    @Override
    public long getDuration() {
        // MediaPlayer gives an int, widened to long, so it never exceeds the int range.
        return mediaPlayer != null ? state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED ? mediaPlayer.getDuration() : 0 : 0;

    }

    @Override
    public boolean getExtras(Bundle bundle) {
        // Supplies no extras and always reports false.
        return false;
    }

    @Override
    public String getGyro() {
        // This player has no gyro data; callers always get null.
        return null;
    }

    @Override
    public float getVolume() {
        // Returns the cached value, not a value read from MediaPlayer or AudioManager.
        Insta360Log.i("InstaMediaPlayer", "getVolume");
        Insta360Log.i("AudioManager", "getVolume:" + volume);
        return volume;
    }

    @Override
    public void initPlayer() {
        // 1000 / 20 is 50 ms, so run reports position about 20 times per second.
        handler.postDelayed(this, 1000 / 20);
        // An existing player is stopped if prepared and released before a new one replaces it.
        if (mediaPlayer != null) {
            try {
                if (isPrepared()) {
                    mediaPlayer.stop();
                }
                state = PlayerState.STOPPED;
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                Insta360Log.e("error", "MediaPlayer release has error !!!");
            }
        }
        mediaPlayer = new MediaPlayer();
        // A new MediaPlayer is really idle; the wrapper counts it as INITIALIZED so the next
        // setDataSource goes on to prepareAsync.
        state = PlayerState.INITIALIZED;
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Insta360Log.i("InstaMediaPlayer", "(what, extra)=(" + what + "," + extra + ")");
                // ERROR makes the next setDataSource call resetAfterError first; the callback is
                // told before the error listener.
                state = PlayerState.ERROR;
                if (callback != null) {
                    callback.onPlayerError(what, extra);
                }
                if (errorListener != null) {
                    errorListener.onError(MediaPlayerWrapper.this, what, extra);
                }
                // Returning true keeps MediaPlayer from calling the completion listener after an
                // error.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Insta360Log.i("InstaMediaPlayer", "onCompletion:" + isPlaying());
                // Set before the looping branch so that start passes its state check and can
                // restart the clip.
                state = PlayerState.PLAYBACKCOMPLETED;
                if (looping) {
                    start();
                    state = PlayerState.STARTED;
                } else {
                    if (stateChangedListener != null) {
                        // Reports the end as position equal to duration; getDuration works here
                        // because the state is already PLAYBACKCOMPLETED, so a 10000 ms clip gives
                        // onPositionChanged(10000, 10000).
                        stateChangedListener.onPositionChanged(getDuration(), getDuration());
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(MediaPlayerWrapper.this);
                    }
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Insta360Log.i("InstaMediaPlayer", "onSeekComplete:" + isPlaying());
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(MediaPlayerWrapper.this);
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Insta360Log.i("InstaMediaPlayer", "setOnPreparedListener:" + isPlaying());
                state = PlayerState.PREPARED;
                // Reapplies the cached volume so a newly prepared source plays at the level last
                // given to setVolume.
                mediaPlayer.setVolume(volume, volume);
                if (callback != null) {
                    callback.onPlayerPrepareOK();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(MediaPlayerWrapper.this);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(MediaPlayerWrapper.this, what, extra);
                }
                // Returns false, so MediaPlayer treats the info as not handled.
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(MediaPlayerWrapper.this, percent);
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mediaPlayer != null) {
            // MediaPlayer is asked only in these states; in any other state, or when the call
            // throws, the result is false.
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                try {
                    isPlaying = mediaPlayer.isPlaying();
                } catch (Throwable e) {
                }
            }
        }
        return isPlaying;
    }

    @Override
    public void onCreateSurface(Surface surface) {
        Log.i("InstaMediaPlayer", "onCreateSurface :" + surface);
        // Sends video frames to the renderer's surface; needs mediaPlayer to exist, since there is
        // no null check.
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void onReleaseSurface(Surface surface) {
        Log.i("InstaMediaPlayer", "onReleaseSurface :" + surface);
        // Detaches the video output; the surface argument is only logged.
        mediaPlayer.setSurface(null);
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            // Only a STARTED player can pause; from PAUSED or any other state the call is just
            // logged.
            if (state == PlayerState.STARTED) {
                mediaPlayer.pause();
                state = PlayerState.PAUSED;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPaused();
                        }
                    }
                });
            } else {
                logStateError(" can't to pause!!");
            }
        }
    }

    @Override
    public void resume() {
        Insta360Log.i("InstaMediaPlayer", "resume");
        if (mediaPlayer != null) {
            // Unlike start, a disallowed state is not logged and onPlaying is posted whatever the
            // state.
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                state = PlayerState.STARTED;
            }
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onPlaying();
                    }
                }
            });
        }
    }

    @Override
    public void run() {
        if (stateChangedListener != null) {
            if (isPlaying()) {
                stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
            }
        }
        handler.postDelayed(this, 1000 / 20);
    }

    @Override
    public void seekTo(int milliseconds) {
        Insta360Log.i("InstaMediaPlayer", "seekTo :" + milliseconds);
        if (mediaPlayer != null) {
            // Seeking is allowed in the same states as stop; the seek is asynchronous and its end
            // arrives through onSeekComplete, so the position logged next may still be the old
            // one.
            if (isPrepared()) {
                Insta360Log.i("InstaMediaPlayer", "onPositionChanged seekTo" + milliseconds);
                mediaPlayer.seekTo(milliseconds);
                Insta360Log.i("InstaMediaPlayer", "onPositionChanged getCurrentPosition" + mediaPlayer.getCurrentPosition());
            } else {
                // A seek before preparation is logged only at info level; other disallowed states
                // get the error banner.
                if (state == PlayerState.INITIALIZED) {
                    Insta360Log.i("error", "mState:" + state + " can't seekto position!!");
                } else {
                    logStateError(" can't seekto position!!");
                }
            }
        }
    }

    /**
     * Stream volumes are read only for logging. Preparation is asynchronous: the state stays
     * PREPARING until onPrepared sets PREPARED, so a start called right after this returns is
     * logged as not allowed.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + uri.toString());
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager am = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            // Clears the ERROR state first, because MediaPlayer accepts a new source only after
            // reset.
            resetAfterError();
            mediaPlayer.setDataSource(context, uri);
            // After resetAfterError an erred player is INITIALIZED, so it is prepared like a fresh
            // one.
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                mediaPlayer.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same flow as the Uri overload: reset after error, set the source, then prepare
     * asynchronously.
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager am = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            resetAfterError();
            mediaPlayer.setDataSource(fd);
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                mediaPlayer.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same flow as the Uri overload, with playback limited to length bytes starting at offset in
     * the descriptor.
     */
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager am = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            resetAfterError();
            mediaPlayer.setDataSource(fd, offset, length);
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                mediaPlayer.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same flow as the Uri overload, with the source given as a path string.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + path);
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager am = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            resetAfterError();
            mediaPlayer.setDataSource(path);
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                mediaPlayer.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setLooping(boolean looping) {
        Insta360Log.i("InstaMediaPlayer", "setLooping:" + looping);
        this.looping = looping;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    /**
     * Not supported: the listener is dropped and an error is logged.
     */
    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener l) {
        Insta360Log.e("InstaMediaPlayer", "this player does not implement this interface!!");
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    /**
     * This listener gets position updates from run and the playing, paused and stopped notices
     * posted to the main thread.
     */
    @Override
    public void setOnStateChangedListener(OnStateChangedListener l) {
        stateChangedListener = l;
    }

    /**
     * Options are ignored by this player, for every value type.
     */
    @Override
    public void setOption(String category, double value) {

    }

    @Override
    public void setOption(String category, int value) {

    }

    @Override
    public void setOption(String category, long value) {

    }

    @Override
    public void setOption(String category, boolean value) {

    }

    @Override
    public void setVolume(float volume) {
        Insta360Log.i("InstaMediaPlayer", "setVolume");
        Insta360Log.i("AudioManager", "setVolume:" + volume);
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void start() {
        Insta360Log.i("InstaMediaPlayer", "start");
        if (mediaPlayer != null) {
            // From PLAYBACKCOMPLETED, MediaPlayer starts again from the beginning; other states
            // only log.
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                state = PlayerState.STARTED;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPlaying();
                        }
                    }
                });
            } else {
                logStateError(" can't to start!!");
            }
        }
    }

    @Override
    public void stop() {
        Insta360Log.i("InstaMediaPlayer", "stop");
        if (mediaPlayer != null) {
            // In INITIALIZED or PREPARING the seek is only logged; in PREPARED it seeks but skips
            // the pause below, and onStopped is still posted.
            seekTo(0);
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                // Forced to STARTED so pause passes its check even from PAUSED or
                // PLAYBACKCOMPLETED; pause posts onPaused before the onStopped below.
                state = PlayerState.STARTED;
                pause();
                state = PlayerState.PAUSED;
            }
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            });
        }
    }

}
