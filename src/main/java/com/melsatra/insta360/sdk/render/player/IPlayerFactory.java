/*
 * Builds the ISurfacePlayer that plays a video source. DefaultPlayerFactory picks one of three
 * player wrappers by the type code fixed at construction, and passes each the renderer's
 * PlayerCallback.
 */
package com.melsatra.insta360.sdk.render.player;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * Makes the player that plays a video source into the renderer's texture.
 */
public interface IPlayerFactory {

    ISurfacePlayer makePlayer(PlayerCallback callback);

    class DefaultPlayerFactory implements IPlayerFactory {
        public static final int TYPE_ARPLAYER = 0;
        public static final int TYPE_MEDIAPLAYER = 1;
        public static final int TYPE_IJKPLAYER = 2;

        private final int type;

        /**
         * With no code given, the factory makes ARPlayerWrapper.
         */
        public DefaultPlayerFactory() {
            this(TYPE_ARPLAYER);
        }

        public DefaultPlayerFactory(int type) {
            this.type = type;
        }

        @Override
        public ISurfacePlayer makePlayer(PlayerCallback callback) {
            switch (type) {
                case TYPE_MEDIAPLAYER:
                    return new MediaPlayerWrapper(callback);
                case TYPE_IJKPLAYER:
                    return new IjkSurfacePlayer(callback);
                // Any code other than 1 or 2, including 0 and unknown values, gives
                // ARPlayerWrapper.
                default:
                    return new ARPlayerWrapper(callback);
            }
        }
    }
}
