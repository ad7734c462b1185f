/*
 * Stand-in for the operator SDK's device helpers: whether the 4399 game center is installed, and
 * the SIM's subscriber id.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class SystemUtils {
	public static final String GAME_CENTER_PACKAGE = "com.m4399.gamecenter";

	public static boolean hasGameCenter(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GAME_CENTER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
}
