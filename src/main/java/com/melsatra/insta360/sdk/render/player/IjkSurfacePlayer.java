/*
 * Wraps an IjkMediaPlayer behind the ISurfacePlayer interface and keeps its own PlayerState to
 * decide which player calls are allowed at each moment. The constructor makes a main-looper
 * Handler and calls initPlayer, which builds the native player, sets its options and forwards its
 * events to a PlayerCallback and to listeners given through the setters. A setDataSource call
 * starts asynchronous preparation, and onPrepared moves to PREPARED, after which start, pause,
 * seekTo and stop take effect. The object is also a Runnable, re-posted every 50 ms to report
 * position while playing, until destroy removes it.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.rajawali3d.materials.textures.ISurfacePlayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

class IjkSurfacePlayer implements Runnable, ISurfacePlayer
{
    /**
     * The wrapped native player; it is set to null only in destroy, and most methods check it
     * before use.
     */
    private IjkMediaPlayer mp;
    /**
     * Bound to the main looper; it runs the 50 ms position poll and the listener notifications
     * posted through postToMainThread.
     */
    private Handler mHandler;
    /**
     * Receives prepare-OK and error events, and also supplies the Context for AudioManager in
     * every setDataSource, so it must be non-null by then.
     */
    private PlayerCallback callback;
    private OnStateChangedListener mOnStateChangedListener;
    private OnErrorListener        mOnErrorListener;
    private OnCompletionListener   mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnPreparedListener     mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    /**
     * Read only when playback completes, so a change takes effect at the next end of media.
     */
    private boolean mLooping   = false;
    /**
     * Cached so that onPrepared can apply it again once the player is ready.
     */
    private float mVolume = 1.0f;
    /**
     * Tracked here instead of being queried from the native player; the constructor moves it to
     * INITIALIZED through initPlayer.
     */
    private PlayerState mState = PlayerState.IDLE;

    /**
     * The handler is made before initPlayer because initPlayer posts the poll to it; using the
     * main looper puts listener notifications on the UI thread whatever thread calls in.
     */
    public IjkSurfacePlayer(PlayerCallback cb){
        callback=cb;
        mHandler=new Handler(Looper.getMainLooper());
        initPlayer();
    }

    private void postToMainThread(Runnable r){
        mHandler.post(r);
    }

    /**
     * Logs the current state with the reason, for calls the state gates reject.
     */
    private void logStateError(String info){
        Insta360Log.e("error","========================================");
        Insta360Log.e("error","====mState:"+ mState +info);
        Insta360Log.e("error","========================================");
    }

    /**
     * Removes the poll, then stops and releases the player after detaching its listeners, so no
     * late native event reaches this object; the state ends IDLE and mp null. The onStopped
     * notification is posted whether or not the release block threw.
     */
    @Override
    public void destroy() {
        Insta360Log.i("InstaIJKPlayer","destroy");
        if(mp!=null){
            if(mHandler!=null){
                mHandler.removeCallbacks(this);
            }
            try {
                mp.stop();
                mState = PlayerState.STOPPED;
                mp.setOnPreparedListener(null);
                mp.setOnErrorListener(null);
                mp.setOnCompletionListener(null);
                mp.setOnSeekCompleteListener(null);
                mp.setOnInfoListener(null);
                mp.setOnBufferingUpdateListener(null);
                mp.release();
                mState =  PlayerState.IDLE ;
                mp = null;
            } catch (Exception e) {
                Log.e("error", "IJKPlayer release has error !!!");
            }
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnStateChangedListener != null) {
                        mOnStateChangedListener.onStopped();
                    }
                }
            });
        }
    }

    /**
     * Returns 0 unless the state is STARTED, PAUSED or PLAYBACKCOMPLETED, so a poll during
     * preparation reports 0.
     */
    @Override
    public int getCurrentPosition() {
        int cp = 0;
        if(mp!=null) {
            if(mState== PlayerState.STARTED
                    ||mState== PlayerState.PAUSED
                    ||mState== PlayerState.PLAYBACKCOMPLETED) {
                cp = (int) mp.getCurrentPosition();
            }
        }
        return cp;
    }

    /**
     * Uses the same state gate as getCurrentPosition and returns 0 outside those three states.
     */
    @Override
    public long getDuration() {
        int duration = 0;
        if(mp!=null) {
            if(mState== PlayerState.STARTED
            || mState== PlayerState.PAUSED
            || mState== PlayerState.PLAYBACKCOMPLETED) {
                duration = (int) mp.getDuration();
            }
        }
        return duration;
    }

    /**
     * Always returns false and leaves the bundle untouched.
     */
    @Override
    public boolean getExtras(Bundle extras) {
        return false;
    }

    /**
     * Always null; this player supplies no gyro data.
     */
    @Override
    public String getGyro() {
        return null;
    }

    /**
     * Returns the cached value from setVolume, not a value read back from the player.
     */
    @Override
    public float getVolume() {
        Insta360Log.i("InstaIJKPlayer","getVolume");
        Insta360Log.i("AudioManager","getVolume:"+ mVolume);
        return mVolume;
    }

    @Override
    public void initPlayer(){
        //每50ms回调一次播放位置,用来实时同步播放状态
        mHandler.postDelayed(this,50);

        // A player left from an earlier call is stopped and released before being replaced; a
        // failure there is only logged and the new player is still created.
        if (mp != null) {
            try {
                mp.stop();
                mState = PlayerState.STOPPED;
                mp.release();
                mp =  null;
            } catch (Exception e) {
                Insta360Log.e("error", "IJKPlayer release has error !!!");
            }
        }
        mp = new IjkMediaPlayer();
        // INITIALIZED is one of the two states from which setDataSource will call prepareAsync.
        mState = PlayerState.INITIALIZED;
        // mediacodec 1 asks for hardware decoding, and start-on-prepared 0 keeps the player idle
        // after preparation until start is called.
        mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        // Sets ERROR, which setDataSource accepts again, so a new source can be prepared after a
        // failure without rebuilding the player.
        mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Insta360Log.i("InstaIJKPlayer", "(what, extra)=(" + what + "," + extra + ")");
                mState = PlayerState.ERROR;
                if(callback!=null){
                    callback.onPlayerError(what,extra);
                }
                if(mOnErrorListener!=null){
                    mOnErrorListener.onError(IjkSurfacePlayer.this,what,extra);
                }
                return false;
            }
        });

        // The state is set to PLAYBACKCOMPLETED first so that start and getDuration pass their
        // state checks. When looping, start restarts from there and posts onPlaying. Otherwise
        // position equals duration is reported, e.g. (60000, 60000) for a 60000 duration, because
        // the 50 ms poll stops once isPlaying is false and would miss the end.
        mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Insta360Log.i("InstaIJKPlayer", "onCompletion:"+isPlaying());
                mState = PlayerState.PLAYBACKCOMPLETED;
                if(mLooping) {
                    start();
                    mState = PlayerState.STARTED;
                }else{
                    if(mOnStateChangedListener!=null){
                        mOnStateChangedListener.onPositionChanged(getDuration(),getDuration());
                    }
                    if(mOnCompletionListener!=null){
                        mOnCompletionListener.onCompletion(IjkSurfacePlayer.this);
                    }
                }
            }
        });

        // Seek completion is only forwarded; seekTo itself returns before the seek finishes.
        mp.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                Insta360Log.i("InstaIJKPlayer", "onSeekComplete:"+isPlaying() );
                if(mOnSeekCompleteListener!=null){
                    mOnSeekCompleteListener.onSeekComplete(IjkSurfacePlayer.this);
                }
            }
        });

        // PREPARED unlocks start and seekTo. The cached volume is applied after the listeners run,
        // so a setVolume made before preparation is not lost.
        mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Insta360Log.i("InstaIJKPlayer", "setOnPreparedListener:" + isPlaying());

                mState = PlayerState.PREPARED;
                if(callback!=null){
                    callback.onPlayerPrepareOK();
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkSurfacePlayer.this);
                }

                IjkSurfacePlayer.this.mp.setVolume(mVolume,mVolume);
            }
        });

        // Info events are forwarded with this wrapper as source, and false is returned to the
        // native player.
        mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                if(mOnInfoListener!=null){
                    mOnInfoListener.onInfo(IjkSurfacePlayer.this, what, extra);
                }

                return false;
            }
        });
        // Buffering percent is forwarded unchanged.
        mp.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {

                if(mOnBufferingUpdateListener!=null){
                    mOnBufferingUpdateListener.onBufferingUpdate(IjkSurfacePlayer.this,percent);
                }

            }
        });
    }

    /**
     * Asks the native player directly rather than mState; false when there is no player.
     */
    @Override
    public boolean isPlaying() {
        boolean l= false;
        if(mp!=null) {
            l=mp.isPlaying();
        }
        return l;
    }

    /**
     * Uses mp without a null check, so it must be called while a player exists.
     */
    @Override
    public void onCreateSurface(Surface surface) {
        Log.i("InstaIJKPlayer","onCreateSurface :"+surface);
        mp.setSurface(surface);
    }

    /**
     * Detaches by passing null; the given surface is only logged.
     */
    @Override
    public void onReleaseSurface(Surface surface) {
        Log.i("InstaIJKPlayer","onReleaseSurface :"+surface);
        mp.setSurface(null);
    }


    /**
     * Only a STARTED player is paused; any other state is logged and no notification is sent.
     */
    @Override
    public void pause() {
        Insta360Log.i("InstaIJKPlayer","pause");
        if(mp!=null) {
            if(mState== PlayerState.STARTED){
                mp.pause();
                mState = PlayerState.PAUSED;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnStateChangedListener != null) {
                            mOnStateChangedListener.onPaused();
                        }
                    }
                });
            }else{
                logStateError(" can't to pause!!");
            }
        }
    }

    /**
     * Starts from PREPARED, PAUSED or PLAYBACKCOMPLETED like start, but onPlaying is posted
     * whenever a player exists, even if the state check skipped the start.
     */
    @Override
    public void resume() {
        Insta360Log.i("InstaIJKPlayer","resume");
        if(mp!=null) {
            if(mState== PlayerState.PREPARED
                    ||mState== PlayerState.PAUSED
                    ||mState== PlayerState.PLAYBACKCOMPLETED) {
                mp.start();
                mState = PlayerState.STARTED;
            }
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnStateChangedListener != null) {
                        mOnStateChangedListener.onPlaying();
                    }
                }
            });
        }
    }

    /**
     * Reports position only while the native player is playing, then re-posts itself, giving a 50
     * ms cycle that runs until destroy removes it.
     */
    @Override
    public void run() {
        if(mOnStateChangedListener !=null&&isPlaying()) {
            mOnStateChangedListener.onPositionChanged(getCurrentPosition(),getDuration());
        }
        mHandler.postDelayed(this,50);
    }

    /**
     * Seeking is allowed from PREPARED, STARTED, PAUSED and PLAYBACKCOMPLETED. INITIALIZED,
     * meaning no source has been prepared yet, gets a short log; PREPARING, ERROR and others get
     * logStateError.
     */
    @Override
    public void seekTo(int position) {
        Insta360Log.i("InstaIJKPlayer","seekTo :"+position);
        if(mp!=null) {
            if(mState== PlayerState.PREPARED
                    ||mState== PlayerState.STARTED
                    ||mState== PlayerState.PAUSED
                    ||mState== PlayerState.PLAYBACKCOMPLETED){
                Insta360Log.i("InstaIJKPlayer","onPositionChanged seekTo"+position);
                mp.seekTo(position);
                // The position read right after the seek is only logged and may not yet reflect
                // the new position.
                Insta360Log.i("InstaIJKPlayer","onPositionChanged getCurrentPosition"+mp.getCurrentPosition());
            }else{
                if(mState== PlayerState.INITIALIZED) {
                    Insta360Log.i("error", "mState:" + mState + " can't seekto position!!");
                }else {
                    logStateError(" can't seekto position!!");
                }
            }
        }
    }

    /**
     * The stream volume readings are only logged. The source is set before the state check, and
     * prepareAsync runs only from INITIALIZED or ERROR, leaving PREPARING until onPrepared.
     */
    @Override
    public void setDataSource(Context context, Uri uri) {
        Insta360Log.i("InstaIJKPlayer","setDataSource :"+uri.toString());
        if(mp!=null) {
            mp.setScreenOnWhilePlaying(true);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AudioManager audioServices = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVol = audioServices.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioServices.getStreamVolume(AudioManager.STREAM_MUSIC);

            Insta360Log.i("AudioManager","current:"+current+" max:"+maxVol);

            mp.setDataSource(context, uri);

            if (mState == PlayerState.INITIALIZED || mState == PlayerState.ERROR) {
                mp.prepareAsync();
                mState = PlayerState.PREPARING;
            }
            else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same sequence as the Uri form, reading from the whole descriptor.
     */
    @Override
    public void setDataSource(FileDescriptor fd) {
        Insta360Log.i("InstaIJKPlayer","setDataSource :"+fd.toString());
        if(mp!=null) {
            mp.setScreenOnWhilePlaying(true);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AudioManager audioServices = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVol = audioServices.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioServices.getStreamVolume(AudioManager.STREAM_MUSIC);

            Insta360Log.i("AudioManager","current:"+current+" max:"+maxVol);

            mp.setDataSource(fd);

            if (mState == PlayerState.INITIALIZED || mState == PlayerState.ERROR) {
                mp.prepareAsync();
                mState = PlayerState.PREPARING;
            }
            else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same sequence as the other forms, but the media is served through an IMediaDataSource
     * limited to a byte window of the descriptor.
     */
    @Override
    public void setDataSource(FileDescriptor fd, final long offset, final long length) throws IOException {
        Insta360Log.i("InstaIJKPlayer","setDataSource :"+fd.toString());
        if(mp!=null) {
            mp.setScreenOnWhilePlaying(true);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AudioManager audioServices = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVol = audioServices.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioServices.getStreamVolume(AudioManager.STREAM_MUSIC);

            Insta360Log.i("AudioManager","current:"+current+" max:"+maxVol);

            // The player reads only the length bytes from offset, as for a media segment packed in
            // an asset file. It reads a duplicate, since callers close their descriptor after this.
            final FileChannel channel = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(fd)).getChannel();
            // Reads use positional channel reads, so the channel's own position never moves and
            // reads at any position are independent.
            mp.setDataSource(new IMediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int bufferOffset, int size) throws IOException {
                    // Past the window end, -1 signals end of data.
                    if (position >= length) {
                        return -1;
                    }
                    // The read size is clamped to what remains in the window: with length 1000,
                    // position 900 and size 4096, at most 100 bytes are read starting at offset +
                    // 900.
                    return channel.read(ByteBuffer.wrap(buffer, bufferOffset, (int) Math.min(size, length - position)), offset + position);
                }

                @Override
                public long getSize() {
                    return length;
                }

                @Override
                public void close() throws IOException {
                    // Closes the channel over the duplicated descriptor, which the caller's
                    // original never shares.
                    channel.close();
                }
            });

            if (mState == PlayerState.INITIALIZED || mState == PlayerState.ERROR) {
                mp.prepareAsync();
                mState = PlayerState.PREPARING;
            }
            else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same sequence as the Uri form, with the player opening the path itself.
     */
    @Override
    public void setDataSource(String path) {
        Insta360Log.i("InstaIJKPlayer","setDataSource :"+path);
        if(mp!=null) {
            mp.setScreenOnWhilePlaying(true);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AudioManager audioServices = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVol = audioServices.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioServices.getStreamVolume(AudioManager.STREAM_MUSIC);

            Insta360Log.i("AudioManager","current:"+current+" max:"+maxVol);

            mp.setDataSource(path);

            if (mState == PlayerState.INITIALIZED || mState == PlayerState.ERROR) {
                mp.prepareAsync();
                mState = PlayerState.PREPARING;
            }
            else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Only stored; the completion handler decides whether to restart.
     */
    @Override
    public void setLooping(boolean b) {
        Insta360Log.i("InstaIJKPlayer","setLooping:"+b);
        mLooping=b;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener=l;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener=l;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener=l;
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener=l;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener=l;
    }

    /**
     * No fps events are produced; the listener is discarded.
     */
    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener l) {
        Insta360Log.e("InstaIJKPlayer","this player does not implement this interface!!");
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekCompleteListener=l;
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        mOnStateChangedListener = onStateChangedListener;
    }

    /**
     * Options passed here are ignored; player options are fixed in initPlayer.
     */
    @Override
    public void setOption(String s, double v) {
    }
    @Override
    public void setOption(String s, int i) {
    }
    @Override
    public void setOption(String s, long l) {
    }
    @Override
    public void setOption(String s, boolean b) {
    }


    /**
     * Applies the same value to both channels and caches it for onPrepared.
     */
    @Override
    public void setVolume(float v) {
        Insta360Log.i("InstaIJKPlayer","setVolume");
        Insta360Log.i("AudioManager","setVolume:"+v);
        mVolume=v;
        if(mp!=null) {
            mp.setVolume(v,v);
        }
    }


    /**
     * Allowed from PREPARED, PAUSED and PLAYBACKCOMPLETED; onPlaying is posted only when playback
     * actually starts.
     */
    @Override
    public void start() {
        Insta360Log.i("InstaIJKPlayer","start");
        if(mp!=null) {
            if (mState == PlayerState.PREPARED
                    || mState == PlayerState.PAUSED
                    || mState == PlayerState.PLAYBACKCOMPLETED) {
                mp.start();
                mState = PlayerState.STARTED;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnStateChangedListener != null) {
                            mOnStateChangedListener.onPlaying();
                        }
                    }
                });
            } else {
                logStateError(" can't to start!!");
            }
        }
    }

    /**
     * Emulates stop without stopping the native player, so it stays prepared and start can play
     * again from 0 without a new source. The seek happens first under the real state. Then the
     * state is forced to STARTED so that pause passes its check and posts onPaused. After that,
     * onStopped follows.
     */
    @Override
    public void stop() {
        Insta360Log.i("InstaIJKPlayer","stop");
        if(mp!=null) {
            seekTo(0);
            mState = PlayerState.STARTED;
            this.pause();
            mState = PlayerState.PAUSED;
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnStateChangedListener != null) {
                        mOnStateChangedListener.onStopped();
                    }
                }
            });
        }
    }
}
