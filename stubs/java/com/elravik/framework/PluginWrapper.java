/*
 * Plug-in framework (stand-in, see README): holds the game activity, runs plug-in work on its main
 * thread, and passes the activity's lifecycle to the callback that a plug-in registers.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
	private static final String TAG = "PluginWrapper";
	private static Activity sContext = null;
	private static Handler sMainThreadHandler = null;
	private static IActivityCallback sActivityCallback = null;

	public static void init(Activity context) {
		sContext = context;
		sMainThreadHandler = new Handler(Looper.getMainLooper());
	}

	public static Activity getContext() {
		return sContext;
	}

	public static void setGLSurfaceView(GLSurfaceView view) {
		PluginHelper.LogD(TAG, "GL view " + view);
	}

	/** Runs at once on the main thread, else is posted to it. */
	public static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			sMainThreadHandler.post(r);
		}
	}

	public static void setActivityCallback(IActivityCallback callback) {
		sActivityCallback = callback;
	}

	public static void onResume() {
		if (sActivityCallback != null) sActivityCallback.onResume();
	}

	public static void onPause() {
		if (sActivityCallback != null) sActivityCallback.onPause();
	}

	public static void onStop() {
		if (sActivityCallback != null) sActivityCallback.onStop();
	}

	public static void onRestart() {
		if (sActivityCallback != null) sActivityCallback.onRestart();
	}

	public static void onDestroy() {
		if (sActivityCallback != null) sActivityCallback.onDestroy();
	}

	public static void onNewIntent(Intent intent) {
		if (sActivityCallback != null) sActivityCallback.onNewIntent(intent);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sActivityCallback != null) sActivityCallback.onActivityResult(requestCode, resultCode, data);
	}
}
