/*
 * Choice between two player backends, ARPlayer and InstaPlayer.
 */
package com.melsatra.arcompose;

public enum PlayerBackend {
    ARPlayer,
    InstaPlayer
}
