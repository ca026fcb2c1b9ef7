// Stand-in for the cocos2d-x engine's GL surface view: the engine's Java and native parts are not
// served by any registry reachable here and OpenGL cannot run on the host; a plain view whose
// renderer reports the surface as created once the view is attached to a window. onPause() and
// onResume(), called by the activity's, tell the renderer, which hands them to the game's native side.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	private final Cocos2dxRenderer mRenderer;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mRenderer = new Cocos2dxRenderer(this);
	}

	public Cocos2dxRenderer getRenderer() {
		return mRenderer;
	}

	/**
	 * Pauses no GL thread, unlike the engine's GLSurfaceView.
	 */
	public void onPause() {
		mRenderer.onPause();
	}

	public void onResume() {
		mRenderer.onResume();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mRenderer.onSurfaceCreated();
	}
}
