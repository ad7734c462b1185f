/*
 * Stand-in for the operator SDK's network monitor: whether the active network is connected. It
 * learns the application context when the SDK is initialised (OperateCenter.init).
 */
package cn.m4399.operate.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
	private static NetworkMonitor mInstance;
	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	public static NetworkMonitor getInstance() {
		if (mInstance == null) {
			mInstance = new NetworkMonitor();
		}
		return mInstance;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
