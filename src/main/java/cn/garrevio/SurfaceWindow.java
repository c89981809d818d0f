/*
 * Binds a SurfaceView, keeps its Surface while the surface exists, and tells the native player
 * when the surface is destroyed. Bind(long) and Bind(SurfaceView) can be called in either order,
 * because the player id is read only at destruction.
 */
package cn.garrevio;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceWindow implements SurfaceHolder.Callback {
    private static final String TAG = SurfaceWindow.class.getSimpleName();
    VideoSDK SDK = new VideoSDK();
    long playerId = 0;
    private Surface surface = null;
    private SurfaceHolder surfaceHolder = null;
    private SurfaceView surfaceView = null;

    public boolean Bind(long playerId) {
        this.playerId = playerId;
        return true;
    }

    /**
     * Refuses a second view, so one instance serves one SurfaceView only.
     */
    public boolean Bind(SurfaceView surfaceView) {
        if (this.surfaceView != null) return false;
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        return true;
    }

    public Surface get() {
        return surface;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        // The default id of 0 means no player is bound, so the native call is skipped.
        if (playerId > 0) {
            // Passes null for the surface, since the surface is already gone at this point.
            SDK.surfaceDestroyed(playerId, null);
        }
    }
}
