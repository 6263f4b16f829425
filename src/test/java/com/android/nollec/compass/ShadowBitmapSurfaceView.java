/*
 * Replaces SurfaceView's holder in Robolectric with one whose canvas draws into an off-screen
 * bitmap, so pixels can be checked afterwards. A test calls createSurface to fire surfaceCreated
 * on the registered callbacks. It can set valid to false to make locks fail. It then reads frames
 * and refused to see how many posts and refused locks happened.
 */
package com.android.nollec.compass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface, the host's part: Robolectric's SurfaceHolder never reports a
 * surface and gives no canvas. This holder's canvas paints into a 320x480 bitmap, the size of the
 * screen that CompassSurfaceView draws, and it counts the frames posted.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	/**
	 * One holder per shadowed view, so every getHolder call shares the same bitmap and counters.
	 */
	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class BitmapSurfaceHolder extends FakeSurfaceHolder {
		public final Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		public volatile int frames;
		/** While false the surface is invalid: lockCanvas gives null, as the system's does. */
		public volatile boolean valid = true;
		/**
		 * Counts lockCanvas calls made while valid is false.
		 */
		public volatile int refused;

		/** Reports the surface to the callbacks, as the system does when the window shows. */
		public void createSurface() {
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			if (!valid) {
				refused++;
				return null;
			}
			// The dirty rect is ignored, and each lock wraps the same bitmap, so a new frame
			// paints over the earlier pixels.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// The posted canvas is not used; only the count changes.
			frames++;
		}
	}
}
