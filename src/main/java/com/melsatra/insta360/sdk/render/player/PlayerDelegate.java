package com.melsatra.insta360.sdk.render.player;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * the player
 */
public class PlayerDelegate {

    /**
     * May be null; every call below then does nothing or returns a fixed fallback (-1, null, false
     * or 1f).
     */
    private ISurfacePlayer player;

    /**
     * destroy the player
     */
    public void destroy() {
        // The reference is kept after destroy, so later calls still reach the destroyed player.
        Insta360Log.i("PlayerDelegate", "destroy");
        if (player != null) {
            player.destroy();
        }
    }

    /**
     * get current position
     *
     * @return current position
     */
    public int getCurrentPosition() {
        Insta360Log.i("PlayerDelegate", "getCurrentPosition");
        // -1 means no player is set.
        return player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * get duration
     *
     * @return duration
     */
    public long getDuration() {
        Insta360Log.i("PlayerDelegate", "getDuration");
        return player != null ? player.getDuration() : -1;
    }

    public String getGyro() {
        return player != null ? player.getGyro() : null;
    }

    /**
     * get the player
     *
     * @return the player
     */
    public ISurfacePlayer getPlayer() {
        return player;
    }

    /**
     * get the volume
     *
     * @return volume
     */
    public float getVolume() {
        Insta360Log.i("PlayerDelegate", "getVolume");
        // 1f is reported when no player is set.
        return player != null ? player.getVolume() : 1f;
    }

    /**
     * is the player playing
     *
     * @return is playing
     */
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    /**
     * pause the player
     */
    public void pause() {
        Insta360Log.i("PlayerDelegate", "pause");
        // Only forwarded while playing, so a second pause does not reach the player.
        if (isPlaying() && player != null) {
            player.pause();
        }
    }

    /**
     * resume the player
     */
    public void resume() {
        Insta360Log.i("PlayerDelegate", "resume");
        // Only forwarded while not playing; start uses the same check.
        if (!isPlaying() && player != null) {
            player.resume();
        }
    }

    /**
     * seek to position
     */
    public void seekTo(int position) {
        Insta360Log.i("PlayerDelegate", "seekTo");
        Insta360Log.i("PlayerDelegate", "onPositionChanged seekTo" + position);
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * set looping
     *
     * @param looping 是否循环播放
     */
    public void setLooping(boolean looping) {
        Insta360Log.i("PlayerDelegate", "setLooping");
        if (player != null) {
            player.setLooping(looping);
        }
    }

    /**
     * set on buffering update listener
     *
     * @param onBufferingUpdateListener the listener
     */
    public void setOnBufferingUpdateListener(ISurfacePlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        // Listeners passed before setPlayer are not stored and never reach a later player.
        if (player != null) {
            player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
    }

    /**
     * set on completion listener
     *
     * @param onCompletionListener the listener
     */
    public void setOnCompletionListener(ISurfacePlayer.OnCompletionListener onCompletionListener) {
        if (player != null) {
            player.setOnCompletionListener(onCompletionListener);
        }
    }

    /**
     * set on error listener
     *
     * @param onErrorListener the listener
     */
    public void setOnErrorListener(ISurfacePlayer.OnErrorListener onErrorListener) {
        if (player != null) {
            player.setOnErrorListener(onErrorListener);
        }
    }

    /**
     * set on info listener
     *
     * @param onInfoListener the listener
     */
    public void setOnInfoListener(ISurfacePlayer.OnInfoListener onInfoListener) {
        if (player != null) {
            player.setOnInfoListener(onInfoListener);
        }
    }

    /**
     * set on prepared listener
     *
     * @param onPreparedListener the listener
     */
    public void setOnPreparedListener(ISurfacePlayer.OnPreparedListener onPreparedListener) {
        if (player != null) {
            player.setOnPreparedListener(onPreparedListener);
        }
    }

    /**
     * set on rendering fps update listener
     *
     * @param onRenderingFpsUpdateListener the listener
     */
    public void setOnRenderingFpsUpdateListener(ISurfacePlayer.OnRenderingFpsUpdateListener onRenderingFpsUpdateListener) {
        if (player != null) {
            player.setOnRenderingFpsUpdateListener(onRenderingFpsUpdateListener);
        }
    }

    /**
     * set on seek complete listener
     *
     * @param onSeekCompleteListener the listener
     */
    public void setOnSeekCompleteListener(ISurfacePlayer.OnSeekCompleteListener onSeekCompleteListener) {
        if (player != null) {
            player.setOnSeekCompleteListener(onSeekCompleteListener);
        }
    }

    /**
     * set on state changed listener
     *
     * @param onStateChangedListener the listener
     */
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener onStateChangedListener) {
        if (player != null) {
            player.setOnStateChangedListener(onStateChangedListener);
        }
    }

    /**
     * set the player
     *
     * @param player the player
     */
    public void setPlayer(ISurfacePlayer player) {
        // The previous player is neither stopped nor destroyed here.
        this.player = player;
    }

    /**
     * set the volume
     *
     * @param volume volume
     */
    public void setVolume(float volume) {
        Insta360Log.i("PlayerDelegate", "setVolume");
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * start the player
     */
    public void start() {
        Insta360Log.i("PlayerDelegate", "start");
        if (!isPlaying() && player != null) {
            player.start();
        }
    }

    /**
     * stop the player
     */
    public void stop() {
        Insta360Log.i("PlayerDelegate", "stop");
        // A player that is not playing is rewound to 0 instead of being stopped.
        if (isPlaying()) {
            if (player != null) {
                player.stop();
            }
        } else {
            if (player != null) {
                player.seekTo(0);
            }
        }
    }

}
