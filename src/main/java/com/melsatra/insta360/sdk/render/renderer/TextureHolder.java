/*
 * Holds the single texture a renderer draws from a source, and ties it to the player behind a
 * PlayerDelegate. initTexture chooses the texture kind from the source type: images and bitmaps
 * become plain textures, video and live streams become a StreamingTexture whose surface is handed
 * to the player, and texture sources use one of two further texture classes. reloadTexture resets
 * the player and builds a new texture, removing the old one from the TextureManager. setDataSource
 * routes a path to the player by its prefix, and release removes the texture, destroys the player
 * and drops the context, listener and delegate.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;

import java.io.IOException;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.materials.textures.j;
import org.rajawali3d.materials.textures.k;

public class TextureHolder {
    private Context context;
    private String textureName;
    private ATexture texture;

    private SurfaceTexture.OnFrameAvailableListener frameListener;
    private PlayerDelegate playerDelegate;
    public TextureHolder(String textureName, Context cx, PlayerDelegate player, SurfaceTexture.OnFrameAvailableListener listener){
        context = cx;
        this.textureName = textureName;
        this.playerDelegate = player;
        this.frameListener = listener;
    }

    /**
     * Only streaming (video) textures restart the player. Other texture types leave it alone.
     */
    protected void resetPlayer(){
        if(texture instanceof StreamingTexture && playerDelegate.getPlayer() != null) {
            playerDelegate.getPlayer().destroy();
            playerDelegate.getPlayer().initPlayer();
        }
    }

    public PlayerDelegate getPlayerDelegate(){
        return playerDelegate;
    }

    public ATexture getTexture() {
        return texture;
    }

    public void initTexture(Insta360PanoRenderer renderer, ISource source) throws SourceException {
        // A null source leaves the held texture unchanged, so reloadTexture then finds tmp equal
        // to texture and removes nothing.
        if (source == null) {
            return;
        }
        switch (source.getType()) {
            case IMAGE:
                ImageSource urlSource = (ImageSource) source;
                Bitmap bitmap = urlSource.getBitmapByUrl(context);
                // Named "image_" plus the renderer id; the BITMAP case below uses the same form.
                texture = new Texture("image_" + renderer.getId(), bitmap);
                break;
            case LIVE_STREAM:
            case VIDEO:
                 // The millisecond suffix gives every streaming texture a fresh name, so a reload
                 // does not reuse the old one.
                 texture = new StreamingTexture("movie_" + renderer.getId() + "_" + System.currentTimeMillis(), new StreamingTexture.ISurfaceListener() {

                    @Override
                    public void setSurface(Surface surface) {
                        // The frame listener goes on the SurfaceTexture, made with the Surface.
                        ((StreamingTexture) texture).getSurfaceTexture().setOnFrameAvailableListener(frameListener);
                        // Without a player the surface is not handed on, but the frame listener
                        // above is still set.
                        if(playerDelegate.getPlayer() != null) {
                            playerDelegate.getPlayer().onCreateSurface(surface);
                        }
                    }

                    public void b(Surface surface) {
                        if(playerDelegate.getPlayer() != null) {
                            playerDelegate.getPlayer().onReleaseSurface(surface);
                        }
                    }
                });
                break;
            case BITMAP:
                bitmap = (Bitmap) source.getData();
                texture = new Texture("image_" + renderer.getId(), bitmap);
                break;
            case TEXTURE:
                TextureSource textureSource = (TextureSource) source;
                // The two texture classes are chosen by the OES flag; only the second is given the
                // source's width and height.
                if(textureSource.isOESTexture()) {
                    texture = new j("stream_" + renderer.getId());
                } else {
                    texture = new k("image_" + renderer.getId(),
                            textureSource.getWidth(), textureSource.getHeight());
                }

                break;
            default:
                // An unknown type throws SourceException with code 103, and texture keeps its
                // earlier value.
                Insta360Log.e("xym", "unknown type : " + source.getData().toString());
                throw new SourceException(103, source);
        }
        // Mipmapping is turned off for every texture made here.
        if (null != texture) {
            texture.setMipmap(false);
        }
    }

    /**
     * Does not replace the held texture. When the image cannot be loaded, the held texture is
     * returned instead, as for a source without a thumbnail.
     */
    public ATexture loadImageTexture(String url){
        ImageSource urlSource = new ImageSource(url);
        Bitmap bitmap = null;
        try {
            bitmap = urlSource.getBitmapByUrl(context);
        } catch (SourceException e) {
            return texture;
        }
        // Named from textureName, not the renderer id. The caller owns the result, since release
        // removes only the held texture.
        ATexture tmp = new Texture("image_" + textureName, bitmap);
        if (null != tmp) {
            tmp.setMipmap(false);
        }

        return tmp;
    }



    public void release(){
        if (texture != null) {
            // The texture is removed from the shared TextureManager before the player is
            // destroyed.
            TextureManager.getInstance().removeTexture(texture);
        }
        if (playerDelegate.getPlayer() != null) {
            playerDelegate.getPlayer().destroy();
        }
        // These references are dropped, but the texture field keeps its value.
        context = null;
        frameListener = null;
        playerDelegate = null;
    }

    /**
     * The player is reset before the new texture is built. The finally block
     * removes the old texture once it has been replaced, even if initTexture throws.
     */
    public void reloadTexture(Insta360PanoRenderer renderer, ISource source) throws SourceException {
        ATexture tmp = texture;
        resetPlayer();

        try{
            initTexture(renderer, source);
        }finally{
            if (tmp != null && tmp != texture) {
                tmp.shouldRecycle(true);

                TextureManager.getInstance().removeTexture(tmp);
            }
        }
    }

    /**
     * Hands the descriptor's range to the player, then closes the descriptor.
     */
    private void setDataSourceAndClose(AssetFileDescriptor afd) throws IOException {
        try {
            if(playerDelegate.getPlayer() != null) {
                playerDelegate.getPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
            }
        } finally {
            afd.close();
        }
    }

    public void setDataSource(String path) throws IOException {
        if (path.startsWith("Assets://")) {
            String str = path.replace("Assets://", "");
            AssetFileDescriptor afd = context.getAssets().openFd(str);
            if (null != afd) { //如果文件直接就存在与assets目录直接下
                setDataSourceAndClose(afd);
            }
        } else if (path.startsWith("Resources://")) {
            String str = path.replace("Resources://", "");
            // A suffix that is not a number throws NumberFormatException.
            int res = Integer.parseInt(str);
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
            if (null != afd) {
                setDataSourceAndClose(afd);
            }
        } else if (path.toLowerCase().startsWith("file://")) {
            // Without a player, file and plain paths are ignored, while asset and resource
            // descriptors are still opened and then closed.
            if(playerDelegate.getPlayer() != null) {
                playerDelegate.getPlayer().setDataSource(context, Uri.parse(path));
            }
        } else {
            if(playerDelegate.getPlayer() != null) {
                playerDelegate.getPlayer().setDataSource(path);
            }
        }
    }

    public void setTexture(ATexture texture) {
        this.texture = texture;
    }

    public void updateStreamingTexture() {
        // Only a StreamingTexture is updated, and only while the delegate reports that it is
        // playing.
        if (texture instanceof StreamingTexture && playerDelegate != null && playerDelegate.isPlaying()) {
            ((StreamingTexture) texture).update();
        }
    }

}
