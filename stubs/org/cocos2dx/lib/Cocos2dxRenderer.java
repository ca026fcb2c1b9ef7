// Stand-in for the cocos2d-x engine's renderer: the engine is not served by any registry reachable
// here and OpenGL cannot run on the host; no drawing, the surface counts as created once its view
// is attached, and screenshots are blank bitmaps of the requested part of the view. Pause and resume
// go to the game through the native nativeOnPause/nativeOnResume (no-ops under Robolectric).
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.privotec.mobile.acs.services.TakeScreenShotInterface;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements TakeScreenShotInterface {
	private static final String TAG = Cocos2dxRenderer.class.getSimpleName();

	private final View mView;
	private GL10 mGL;

	Cocos2dxRenderer(View view) {
		mView = view;
	}

	// Hands out a GL10 whose calls do nothing and wakes whoever waits for the surface.
	synchronized void onSurfaceCreated() {
		if (mGL == null) {
			mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> {
						Class<?> type = method.getReturnType();
						return type == int.class ? 0 : type == boolean.class ? false : null;
					});
			Log.d(TAG, "surface created");
		}
		notifyAll();
	}

	void onPause() {
		nativeOnPause();
	}

	void onResume() {
		nativeOnResume();
	}

	private static native void nativeOnPause();

	private static native void nativeOnResume();

	@Override
	public int getScreenWidth() {
		return mView.getWidth();
	}

	@Override
	public int getScreenHeight() {
		return mView.getHeight();
	}

	@Override
	public synchronized GL10 getGL() {
		return mGL;
	}

	// x, y, width and height are percentages of the view, as EmailComposerService passes them.
	@Override
	public Bitmap takeScreenShot(float x, float y, float width, float height) {
		int w = (int) Math.ceil(getScreenWidth() * width / 100.0);
		int h = (int) Math.ceil(getScreenHeight() * height / 100.0);
		if (w <= 0 || h <= 0) {
			Log.w(TAG, "takeScreenShot: nothing to capture (" + w + "x" + h + ")");
			return null;
		}
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}
}
