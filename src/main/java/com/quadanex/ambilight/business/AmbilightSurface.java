/*
 * Connects a TextureView to a MediaPlayer. The instance is set as the view's surface listener, and
 * once the view has a texture the player is given a Surface that wraps it, so the frames the
 * player decodes show in the view.
 */
package com.quadanex.ambilight.business;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

/**
 * Hands the TextureView's surface to the player it was made for, so the video plays in the view.
 */
public class AmbilightSurface implements TextureView.SurfaceTextureListener {

    private final MediaPlayer mediaPlayer;

    public AmbilightSurface(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Runs each time the view gets a texture, so a texture made after an earlier one was
        // destroyed also reaches the player.
        mediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The TextureView releases the texture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
