/*
 * Stand-in for the update service: there is no update server here, so every query answers "no
 * update" on the main thread.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.os.Handler;

public class GameSdk {
	public static final int RESULT_NO_UPDATE = 0;

	public static void queryUpdate(Context context, final IQueryUpdateCallback callback) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onUpdateResult(RESULT_NO_UPDATE);
			}
		});
	}
}
