/*
 * Stand-in for the operator SDK's resource lookup: the app's resources by name. It learns the
 * application context when the SDK is initialised (OperateCenter.init).
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

public class FtnnRes {
	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	private static int find(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}

	public static int RLayout(String name) {
		return find(name, "layout");
	}

	public static int RId(String name) {
		return find(name, "id");
	}

	public static int RString(String name) {
		return find(name, "string");
	}

	public static String RStringStr(String name) {
		return mContext.getString(RString(name));
	}
}
