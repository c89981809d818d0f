/*
 * Robolectric tests of the three window classes against a real VideoSDK. NotingSDK records every
 * surfaceChanged and surfaceDestroyed the windows forward, with the player id and the SDK's return
 * value. Each test can then check both that nothing reaches the SDK before a player handle is
 * bound and exactly what is sent after. The window tests start a real playback through play to get
 * a handle and stop it when done. The PlayWindow test drives onTouch directly with synthetic
 * multi-pointer events from touch and pinch.
 */
package cn.garrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    /** The real SDK, noting what the windows hand it and what it answers. */
    static class NotingSDK extends VideoSDK {
        final List<String> calls = new ArrayList<>();

        @Override
        public long surfaceChanged(long playerId, Surface surface, int format, int width, int height) {
            long result = super.surfaceChanged(playerId, surface, format, width, height);
            // Entries read like "changed 5 true 0": the id, whether a surface was passed, and the
            // SDK's answer.
            calls.add("changed " + playerId + " " + (surface != null) + " " + result);
            return result;
        }

        @Override
        public long surfaceDestroyed(long playerId, Surface surface) {
            long result = super.surfaceDestroyed(playerId, surface);
            calls.add("destroyed " + playerId + " " + result);
            return result;
        }
    }

    static long play(VideoSDK sdk) {
        // A fixed range with an empty callback; only a positive handle counts as a started
        // playback.
        long handle = sdk.PlayBack("28199_1", "2025-04-24 16:27:03", "2025-04-24 16:28:19", null, (type, json) -> {
        });
        assertTrue(handle > 0);
        return handle;
    }

    @Test
    public void textureWindowHandsOutItsSurfaceAndForwardsToTheBoundPlayer() {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        TextureWindow window = new TextureWindow();
        NotingSDK sdk = new NotingSDK();
        window.SDK = sdk;
        assertTrue(window.Bind(view));
        // A window binds to one view only; a second Bind is refused.
        assertFalse(window.Bind(new TextureView(RuntimeEnvironment.getApplication())));
        // No surface exists until the texture becomes available, and get throws here rather than
        // returning null as SurfaceWindow's get does.
        assertThrows(RuntimeException.class, window::get);

        SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        assertNotNull(window.get());
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 640, 360);
        // Without a bound player, the size change is not forwarded.
        assertTrue(sdk.calls.isEmpty());

        long handle = play(sdk);
        window.Bind(handle);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 640, 360);
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture));
        // Once bound, the size change is forwarded with a non-null surface and the destruction
        // with the same handle, both answered 0 by the SDK.
        assertEquals(List.of("changed " + handle + " true 0", "destroyed " + handle + " 0"), sdk.calls);
        assertThrows(RuntimeException.class, window::get);
        sdk.StopPlayBack(handle);
    }

    @Test
    public void surfaceWindowTellsTheBoundPlayerWhenItsSurfaceGoes() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        SurfaceWindow window = new SurfaceWindow();
        NotingSDK sdk = new NotingSDK();
        window.SDK = sdk;
        assertTrue(window.Bind(view));
        assertFalse(window.Bind(new SurfaceView(RuntimeEnvironment.getApplication())));
        // Destroying before a player is bound reaches no SDK call.
        window.surfaceDestroyed(view.getHolder());
        assertTrue(sdk.calls.isEmpty());

        long handle = play(sdk);
        window.Bind(handle);
        window.surfaceCreated(view.getHolder());
        window.surfaceDestroyed(view.getHolder());
        assertNull(window.get());
        // surfaceCreated forwards nothing; only the destruction reaches the SDK.
        assertEquals(List.of("destroyed " + handle + " 0"), sdk.calls);
        sdk.StopPlayBack(handle);
    }

    static void touch(PlayWindow window, SurfaceView view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer ids run 0..n-1 and all sit on y = 100, so only x distances count toward
            // spans.
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // The trailing zeros are meta state, button state, device, edge flags, source and flags;
        // the two ones are the x and y precision.
        window.onTouch(view, MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers spread apart from a half-span of 100 pixels: the detector starts at 150, then scales to "to". */
    static void pinch(PlayWindow window, SurfaceView view, float to) {
        touch(window, view, MotionEvent.ACTION_DOWN, 200);
        // The pointer index shift makes this pointer index 1, the second finger, going down.
        touch(window, view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        // Spreading to 50 and 350 gives a 300-pixel span, the half-span of 150 that the scale is
        // measured from.
        touch(window, view, MotionEvent.ACTION_MOVE, 50, 350);
        touch(window, view, MotionEvent.ACTION_MOVE, 200 - to, 200 + to);
        touch(window, view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - to, 200 + to);
        touch(window, view, MotionEvent.ACTION_UP, 200 - to);
    }

    @Test
    public void playWindowDragsAndPinchesTheViewWithinOneToFourTimes() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 200);
        PlayWindow window = new PlayWindow();
        window.Bind(RuntimeEnvironment.getApplication(), view);
        // Before enableTouch, a pinch leaves the 400-pixel width alone.
        pinch(window, view, 300);
        assertEquals(400, view.getWidth());

        window.enableTouch(true);
        pinch(window, view, 300);
        // A half-span of 300 over 150 is a factor of 2, so 400 by 200 becomes 800 by 400.
        assertEquals(800, view.getWidth());
        assertEquals(400, view.getHeight());
        pinch(window, view, 600);
        // 600 over 150 is a factor of 4, yet the width stops at 1600, four times the laid-out 400.
        assertEquals(1600, view.getWidth());

        int left = view.getLeft();
        touch(window, view, MotionEvent.ACTION_DOWN, 200);
        touch(window, view, MotionEvent.ACTION_MOVE, 250);
        touch(window, view, MotionEvent.ACTION_UP, 250);
        // A one-finger move of 50 pixels shifts the view's left edge by the same 50.
        assertEquals(left + 50, view.getLeft());
    }
}
