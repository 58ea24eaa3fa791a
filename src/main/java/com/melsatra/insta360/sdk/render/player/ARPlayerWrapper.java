/*
 * Adapts an ARPlayer to the ISurfacePlayer interface, keeping its own PlayerState to decide which
 * calls are forwarded to the player and which are only logged. The constructor creates the player
 * on the main looper and starts a 50 ms self-reposting task on the same Handler, which sends the
 * current position to the state-changed listener while playing. Player events arrive through
 * listeners installed in initPlayer. These update the state, then notify both the PlayerCallback
 * and the matching ISurfacePlayer listener. Setting a data source moves INITIALIZED or ERROR to
 * PREPARING, the prepared event moves it to PREPARED, and start, pause and seekTo accept only the
 * states they check. destroy releases the player and clears the reference, after which the
 * null-checked methods do nothing.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * Serves as its own polling Runnable, so handler.removeCallbacks(this) in destroy cancels exactly
 * the position loop and nothing else posted to the handler.
 */
class ARPlayerWrapper implements Runnable, ISurfacePlayer {
    /**
     * Receives prepared and error notifications and supplies the Context used to read the music
     * stream volume when a data source is set; may be null, and every use checks for that.
     */
    private PlayerCallback callback;
    /**
     * Bound to the main looper; carries the notifications queued by post(), the 50 ms polling in
     * run(), and is the looper handed to the ARPlayer.
     */
    private Handler handler;
    /**
     * Read only when playback completes: true seeks back to 0 and keeps STARTED, false rewinds,
     * pauses and fires the completion listener.
     */
    private boolean looping = false;
    private float volume = 1.f;
    /**
     * Wrapper-side lifecycle state; setState cannot leave ERROR, so only the direct assignments in
     * initPlayer, destroy and the setDataSource methods move it out of ERROR.
     */
    private PlayerState state = PlayerState.IDLE;
    private ARPlayer player;
    private ISurfacePlayer.OnCompletionListener completionListener;
    private ISurfacePlayer.OnErrorListener errorListener;
    private ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private ISurfacePlayer.OnPreparedListener preparedListener;
    private ISurfacePlayer.OnStateChangedListener stateChangedListener;
    private ISurfacePlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private ISurfacePlayer.OnRenderingFpsUpdateListener renderingFpsUpdateListener;
    private ISurfacePlayer.OnInfoListener infoListener;

    public ARPlayerWrapper(PlayerCallback cb) {
        this.callback = cb;
        handler = new Handler(Looper.getMainLooper());
        initPlayer();
    }

    /**
     * Ignores every change once the state is ERROR and only logs the rejected target, e.g. stop()
     * after an error leaves the state at ERROR while its notifications still go out.
     */
    private void setState(PlayerState state) {
        if (this.state != PlayerState.ERROR) {
            this.state = state;
        } else {
            logError(" can't set player state to " + state);
        }
    }

    private static String decodeUtf8(final ByteBuffer data) {
        return decodeCharset(data, Charset.forName("UTF-8"));
    }

    /**
     * Decodes the remaining bytes of data; if decoding throws, for example on malformed input, the
     * exception is only printed and null is returned.
     */
    private static String decodeCharset(final ByteBuffer data, final Charset charset) {
        String obj = null;
        try {
            final CharsetDecoder newDecoder = charset.newDecoder();
            obj = newDecoder.decode(data).toString();
            ((Buffer) data).flip();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * Notifications from the control methods are queued on the main looper here instead of being
     * called inline, so listeners run after the current call returns.
     */
    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * The message is appended directly after the current state, so callers start their text with a
     * space.
     */
    private void logError(String string) {
        Insta360Log.e("error", "========================================");
        Insta360Log.e("error", "====mState:" + this.state + string);
        Insta360Log.e("error", "========================================");
    }

    public PlayerCallback getCallback() {
        return this.callback;
    }

    /**
     * Cancels position polling, stops the player, detaches its listeners and releases it. If
     * release throws, the player reference is kept, but onStopped is still posted. With no player,
     * nothing happens, not even the notification.
     */
    @Override
    public void destroy() {
        Insta360Log.i("InstaARPlayer", "destroy");
        if (player != null) {
            if (handler != null) {
                handler.removeCallbacks(this);
            }
            try {
                this.player.stop();

                this.player.setOnPreparedListener(null);
                this.player.setOnErrorListener(null);
                this.player.setOnCompletionListener(null);
                this.player.setOnSeekCompleteListener(null);
                this.player.setOnInfoListener(null);
                this.player.setOnRenderingFpsUpdateListener(null);
                this.player.setOnBufferingUpdateListener(null);
                this.player.release();
                // Assigned directly so a wrapper that ended in ERROR also returns to IDLE.
                this.state = PlayerState.IDLE;
                this.player = null;
            } catch (Exception e2) {
                Insta360Log.e("error", "InstaARPlayer release has error !!!");
            }

            this.post(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            });
        }
    }

    /**
     * Returns 0 once the player has been destroyed.
     */
    @Override
    public int getCurrentPosition() {
        if (this.player != null) {
            return (int) this.player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (this.player != null) {
            return (int) this.player.getDuration();
        }
        return 0;
    }

    /**
     * Queries media info only in states reached after preparation completed; in any other state,
     * or without a player, it returns false and leaves extras untouched.
     */
    @Override
    public boolean getExtras(Bundle extras) {
        boolean ret = false;
        if (this.player != null) {
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED || state == PlayerState.STARTED || state == PlayerState.STOPPED)
            {
                Log.i("InstaARPlayer", "getExtras");
                ret = this.player.getMediaInfo(extras);
            }
        }
        return ret;
    }

    /**
     * Returns null without a player or when the gyro bytes fail to decode as UTF-8.
     */
    @Override
    public String getGyro() {
        if (this.player != null) {
            return decodeUtf8(this.player.getGyro());
        }
        return null;
    }

    @Override
    public float getVolume() {
        Insta360Log.i("InstaARPlayer", "getVolume");
        Insta360Log.i("AudioManager", "getVolume:" + this.volume);
        return volume;
    }

    /**
     * Schedules the polling loop, replaces any existing player with a fresh one, and wires each
     * ARPlayer event to the wrapper's state and listeners. Each call posts run() once more, on top
     * of any loop already scheduled.
     */
    @Override
    public void initPlayer() {
        handler.postDelayed(this, 50);
        if (this.player != null) {
            try {
                this.player.stop();
                this.setState(PlayerState.STOPPED);
                this.player.release();
                this.player = null;
            } catch (Exception e2) {
                Insta360Log.e("error", "InstaARPlayer release has error !!!");
            }
        }
        // Built on the same main looper that handler uses.
        this.player = new ARPlayer(null, handler.getLooper());
        // Assigned directly so a new player starts from INITIALIZED even if the previous one ended
        // in ERROR.
        this.state = PlayerState.INITIALIZED;

        // Marks ERROR, which blocks setState until a new data source or initPlayer resets the
        // state. The callback hears of the error before the ISurfacePlayer listener does.
        this.player.setOnErrorListener(new ARPlayer.OnErrorListener() {
            @Override
            public void onError(ARPlayer arPlayer, int i, int i1) {
                Insta360Log.i("InstaARPlayer", "(what, extra)=(" + i + "," + i1 + ")");
                ARPlayerWrapper.this.setState(PlayerState.ERROR);
                if (getCallback() != null) {
                    getCallback().onPlayerError(i, i1);
                }
                if (errorListener != null) {
                    errorListener.onError(ARPlayerWrapper.this, i, i1);
                }
            }
        });

        // Without looping, the player is rewound and paused so it waits at the start for the next
        // start(), and listeners are told playback ended. With looping, only the rewind happens
        // and the state is set back to STARTED.
        this.player.setOnCompletionListener(new ARPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ARPlayer arPlayer) {
                Insta360Log.i("InstaARPlayer", "onCompletion:" + arPlayer.isPlaying());
                ARPlayerWrapper.this.setState(PlayerState.PLAYBACKCOMPLETED);
                if (!looping) {
                    if (player != null) {
                        seekTo(0);
                        // pause() acts only in STARTED, so the state is forced to STARTED first.
                        // pause also posts onPaused, which lands after this handler returns.
                        ARPlayerWrapper.this.setState(PlayerState.STARTED);
                        pause();
                        ARPlayerWrapper.this.setState(PlayerState.PAUSED);
                    }
                    if (stateChangedListener != null) {
                        // Passes the duration as both position and duration, so a listener sees
                        // the end position although the player was just rewound.
                        stateChangedListener.onPositionChanged(getDuration(), getDuration());
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(ARPlayerWrapper.this);
                    }
                } else {
                    // seekTo accepts PLAYBACKCOMPLETED, which was set just above, so this rewind
                    // reaches the player.
                    seekTo(0);
                    ARPlayerWrapper.this.setState(PlayerState.STARTED);
                }
            }
        });

        this.player.setOnSeekCompleteListener(new ARPlayer.OnSeekCompleteListener(){

            @Override
            public void onSeekComplete(ARPlayer arPlayer) {
                Insta360Log.i("InstaARPlayer", "onSeekComplete:" + arPlayer.isPlaying());
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(ARPlayerWrapper.this);
                }
            }
        });

        // Moves PREPARING to PREPARED, a state that start, resume, seekTo and getExtras all
        // accept.
        this.player.setOnPreparedListener(new ARPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ARPlayer arPlayer) {
                Insta360Log.i("InstaARPlayer", "setOnPreparedListener:" + arPlayer.isPlaying());
                ARPlayerWrapper.this.setState(PlayerState.PREPARED);
                if (getCallback() != null) {
                    getCallback().onPlayerPrepareOK();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(ARPlayerWrapper.this);
                }
            }
        });

        this.player.setOnInfoListener(new ARPlayer.OnInfoListener() {


            @Override
            public boolean onInfo(ARPlayer arPlayer, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(ARPlayerWrapper.this, what, extra);
                }
                return false;
            }
        });

        this.player.setOnBufferingUpdateListener(new ARPlayer.OnBufferingUpdateListener() {


            @Override
            public void onBufferingUpdate(ARPlayer arPlayer, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(ARPlayerWrapper.this, percent);
                }
            }
        });

        this.player.setOnRenderingFpsUpdateListener(new ARPlayer.OnRenderingFpsUpdateListener() {
            @Override
            public void onRenderingFpsUpdate(ARPlayer arPlayer, int i) {
                if (renderingFpsUpdateListener != null) {
                     renderingFpsUpdateListener.onRenderingFpsUpdate(ARPlayerWrapper.this, i);
                }
            }
        });
    }

    /**
     * Asks the player only in STARTED, PAUSED or PLAYBACKCOMPLETED; any other state, or a released
     * player, gives false.
     */
    @Override
    public boolean isPlaying() {
        boolean ret = false;
        if (this.player == null ||
                (state != PlayerState.STARTED &&
                    state != PlayerState.PAUSED &&
                    state != PlayerState.PLAYBACKCOMPLETED
                )
        ) {
        } else {
            ret = this.player.isPlaying();
        }
        return ret;
    }

    @Override
    public void onCreateSurface(Surface surface) {
        Log.i("InstaARPlayer", "onCreateSurface :" + surface);
        this.player.setSurface(surface);
    }

    @Override
    public void onReleaseSurface(Surface surface) {
        Log.i("InstaARPlayer", "onReleaseSurface :" + surface);
        // Detaches by passing null to the player rather than using the surface argument.
        this.player.setSurface(null);
    }

    /**
     * Acts only when STARTED and the player reports it can pause; from PAUSED or any other state
     * it only logs. The onPaused notification is queued after the state has changed.
     */
    @Override
    public void pause() {
        if (this.player != null) {
            if (state == PlayerState.STARTED && this.player.canPause()) {
                Insta360Log.i("InstaARPlayer", "pause");
                this.player.pause();
                this.setState(PlayerState.PAUSED);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPaused();
                        }
                    }
                });
            } else {
                logError(" can't to pause!!");
            }
        }
    }

    /**
     * Starts the player only from PREPARED, PAUSED or PLAYBACKCOMPLETED, but, unlike start(), it
     * posts onPlaying whenever a player exists, e.g. resume while already STARTED still notifies
     * the listener.
     */
    @Override
    public void resume() {
        Insta360Log.i("InstaARPlayer", "resume");
        if (this.player != null) {
            if ( state == PlayerState.PREPARED || state == PlayerState.PAUSED ||state == PlayerState.PLAYBACKCOMPLETED)
            {
                this.player.start();
                this.setState(PlayerState.STARTED);
            }
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onPlaying();
                    }
                }
            });
        }
    }

    /**
     * Reposts itself every 50 ms until destroy removes it, and reports only while isPlaying() is
     * true, e.g. ten seconds of playback yields about 200 position updates.
     */
    @Override
    public void run() {
        if (stateChangedListener != null && this.isPlaying()) {
            stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
        }
        handler.postDelayed(this, 50);
    }

    /**
     * Seeks only in PREPARED, STARTED, PAUSED or PLAYBACKCOMPLETED and only when the player allows
     * seeking backward. INITIALIZED gets a single log line, any other state the framed error log.
     * Completion arrives later through onSeekComplete.
     */
    @Override
    public void seekTo(int i) {
        if (this.player != null) {
            if ((state == PlayerState.PREPARED
                    || state == PlayerState.STARTED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED)
                    && this.player.canSeekBackward())
            {
                Insta360Log.i("InstaARPlayer", "seekTo :" + i);
                Insta360Log.i("InstaARPlayer", "onPositionChanged seekTo" + i);
                this.player.seekTo(i);
                // Logs the position right after the request; the seek itself is confirmed only by
                // the seek-complete event.
                Insta360Log.i("InstaARPlayer", "onPositionChanged getCurrentPosition" + this.player.getCurrentPosition());
            }
            else if (state == PlayerState.INITIALIZED) {
                Insta360Log.i("error", "mState:" + this.state + " can't seekto position!!");
            } else {
                logError(" can't seekto position!!");
            }
        }
    }

    /**
     * Hands the source to the player in every state, but prepareAsync runs only from INITIALIZED
     * or ERROR. A source set after preparation is therefore passed on without being prepared. The
     * direct PREPARING assignment is what lets a wrapper in ERROR retry.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + uri.toString());
        if (this.player != null) {
            if (getCallback() != null) {
                // The Context comes from the callback, not the context argument, and the volume
                // values are only logged.
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " max:" + max);
            }
            this.player.setDataSource(context, uri);
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                this.player.prepareAsync();
                this.state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor) {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + fileDescriptor.toString());
        if (this.player != null) {
            if (getCallback() != null) {
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " max:" + max);
            }
            this.player.setDataSource(fileDescriptor);
            if (state == PlayerState.INITIALIZED
                    || state == PlayerState.ERROR) {
                this.player.prepareAsync();
                this.state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor, long offset, long length) {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + fileDescriptor.toString());
        if (this.player != null) {
            if (getCallback() != null) {
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " max:" + max);
            }
            this.player.setDataSource(fileDescriptor, offset, length);
            if (state == PlayerState.INITIALIZED
                    || state == PlayerState.ERROR) {
                this.player.prepareAsync();
                this.state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(String str) {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + str);
        if (this.player != null) {
            if (getCallback() != null) {
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " max:" + max);
            }
            this.player.setDataSource(str);
            if (state == PlayerState.INITIALIZED
                    || state == PlayerState.ERROR) {
                this.player.prepareAsync();
                this.state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Takes effect at the next completion event; nothing is sent to the player here.
     */
    @Override
    public void setLooping(boolean loop) {
        Insta360Log.i("InstaARPlayer", "setLooping:" + loop);
        this.looping = loop;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        this.bufferingUpdateListener = onBufferingUpdateListener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.completionListener = onCompletionListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener onInfoListener) {
        this.infoListener = onInfoListener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.preparedListener = onPreparedListener;
    }

    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener onRenderingFpsUpdateListener) {
        this.renderingFpsUpdateListener = onRenderingFpsUpdateListener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        this.seekCompleteListener = onSeekCompleteListener;
    }

    /**
     * This listener receives onPlaying, onPaused, onStopped and the periodic position updates from
     * run().
     */
    @Override
    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.stateChangedListener = onStateChangedListener;
    }

    /**
     * The option is dropped when the player has been destroyed; the four overloads differ only in
     * value type.
     */
    @Override
    public void setOption(String key, double value) {
        if (this.player != null) {
            this.player.setOption(key, value);
        }
    }

    @Override
    public void setOption(String key, int value) {
        if (this.player != null) {
            this.player.setOption(key, value);
        }
    }

    @Override
    public void setOption(String key, long value) {
        if (this.player != null) {
            this.player.setOption(key, value);
        }
    }

    @Override
    public void setOption(String key, boolean value) {
        if (this.player != null) {
            this.player.setOption(key, value);
        }
    }

    @Override
    public void setVolume(float volume) {
        Insta360Log.i("InstaARPlayer", "setVolume");
        Insta360Log.i("AudioManager", "setVolume:" + volume);
        this.volume = volume;
        if (this.player != null) {
        }
    }

    /**
     * Accepts PREPARED, PAUSED and PLAYBACKCOMPLETED; in STARTED, PREPARING or before preparation
     * it only logs, and no onPlaying is posted.
     */
    @Override
    public void start() {
        Insta360Log.i("InstaARPlayer", "start");
        if (this.player != null) {
            if ((state == PlayerState.PREPARED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED))
            {
                this.player.start();
                this.setState(PlayerState.STARTED);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPlaying();
                        }
                    }
                });
            }else {
                logError(" can't to start!!");
            }
        }
    }

    /**
     * Stops by rewinding and pausing rather than stopping the player, so the source stays loaded
     * and start() works again from PAUSED. Forcing STARTED lets pause() proceed from PREPARED or
     * PAUSED, but canPause still decides. When the pause goes through, listeners get onPaused and
     * then onStopped. onStopped is posted whether or not it does.
     */
    @Override
    public void stop() {
        Log.i("InstaARPlayer", "stop");
        if (this.player != null) {
            this.seekTo(0);
            this.setState(PlayerState.STARTED);
            this.pause();
            this.setState(PlayerState.PAUSED);
            this.post(new Runnable() {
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
