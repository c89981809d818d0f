package cn.garrevio;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Provides a TextureView's Surface to the native player and forwards size changes and destruction
 * to it.
 */
public class TextureWindow implements TextureView.SurfaceTextureListener {
    private static final String TAG = TextureWindow.class.getSimpleName();
    VideoSDK SDK = new VideoSDK();
    long playerId = 0;
    private Surface surface = null;
    private TextureView textureView = null;

    public boolean Bind(long id) {
        this.playerId = id;
        return true;
    }

    public boolean Bind(TextureView texture) {
        if (this.textureView != null) return false;
        this.textureView = texture;
        texture.setSurfaceTextureListener(this);
        return true;
    }

    /**
     * Throws instead of returning null until the texture becomes available.
     */
    public Surface get() {
        if (surface == null) {
            throw new RuntimeException("窗口未完成初始化");
        }
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        this.surface = new Surface(texture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Makes a new Surface on each size change, releasing the old one, and the native player
        // receives it with zero format and size.
        if (this.surface != null) this.surface.release();
        this.surface = new Surface(texture);
        if (this.playerId > 0) {
            this.SDK.surfaceChanged(this.playerId, this.surface, 0, 0, 0);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (this.surface != null) this.surface.release();
        this.surface = null;
        if (this.playerId > 0) {
            this.SDK.surfaceDestroyed(this.playerId, null);
        }
        // The player has been told, so returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }
}
