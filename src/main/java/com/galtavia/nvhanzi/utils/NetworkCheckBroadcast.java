/*
 * Listens for connectivity changes and passes network availability to native code through
 * JNIUtil.setNetworkStateNative. init must run before register and unRegister, which use the
 * static context and one shared receiver instance. Whenever the active network is not Wi-Fi, each
 * broadcast also shows a long toast.
 */
package com.galtavia.nvhanzi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.galtavia.nvhanzi.R;

public class NetworkCheckBroadcast extends BroadcastReceiver {
	
	private static final String TAG = "NetworkCheckBroadcast";
	
	private static final String FILTER_NAME = ConnectivityManager.CONNECTIVITY_ACTION;
	
	private static Context mContext;
	
	private static IntentFilter myFilter = null;
	private static BroadcastReceiver me = null;

	public static void init(Context context) {
		mContext = context;
		myFilter = new IntentFilter(FILTER_NAME);
		me = new NetworkCheckBroadcast();
	}

	public static void register() {
		mContext.registerReceiver(me, myFilter);
	}

	public static void unRegister() {
		mContext.unregisterReceiver(me);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// If there is no active network, native code is told false.
		boolean isConnect = false;
		if (activeNetInfo != null) {
			// The toast appears for any connected network other than Wi-Fi, whether or not
			// isAvailable is true.
			if (ConnectivityManager.TYPE_WIFI != activeNetInfo.getType()) {
				showToast(context, context.getString(R.string.need_wifi));
			}
			
			isConnect = activeNetInfo.isAvailable();
		}
		
		JNIUtil.setNetworkStateNative(isConnect);
		Log.d(TAG, TAG + "------------- isConnect=" + isConnect);
	}
	
	public void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
