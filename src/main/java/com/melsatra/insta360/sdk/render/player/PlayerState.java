package com.melsatra.insta360.sdk.render.player;

/**
 * Player states, as in MediaPlayer's state diagram.
 */
public enum PlayerState {
    IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACKCOMPLETED, ERROR
}
