/*
 * Stand-in for the Cocos2d-x engine's GL view: the view that the engine would render into, with no
 * renderer. The last one made is the instance.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView mInstance;

	/**
	 * Unlike the engine's view, this one never gets a renderer, so calling GLSurfaceView's onPause
	 * or onResume on it would throw.
	 */
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return mInstance;
	}
}
