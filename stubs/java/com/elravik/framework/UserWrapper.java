/*
 * Plug-in framework (stand-in, see README): the login server's access-token check, and a user
 * plug-in's results handed to the game's native side.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {

	public static void getAccessToken(Context context, Hashtable<String, String> params, SdkHttpListener listener) {
		PluginHelper.post("LoginServerURL", params, listener);
	}

	public static void onActionResult(InterfaceUser obj, int ret, String msg) {
		nativeOnActionResult(obj.getClass().getName(), ret, msg);
	}

	private static native void nativeOnActionResult(String className, int ret, String msg);
}
