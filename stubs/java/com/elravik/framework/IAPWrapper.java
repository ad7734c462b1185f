/*
 * Plug-in framework (stand-in, see README): the order request to the game's order server, and a
 * payment plug-in's results handed to the game's native side.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class IAPWrapper {
	private static final String[] ORDER_FIELDS = { "Product_Name", "Product_Price", "Product_Count" };

	/** The product info with the user id added, or null when a field or the user id is missing. */
	public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String userId) {
		if (userId == null || userId.length() == 0) {
			return null;
		}
		for (String field : ORDER_FIELDS) {
			if (!productInfo.containsKey(field)) {
				return null;
			}
		}
		Hashtable<String, String> orderInfo = new Hashtable<String, String>(productInfo);
		orderInfo.put("uid", userId);
		return orderInfo;
	}

	public static void getPayOrderId(Context context, Hashtable<String, String> orderInfo, SdkHttpListener listener) {
		PluginHelper.post("OrderServerURL", orderInfo, listener);
	}

	public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
		nativeOnPayResult(obj.getClass().getName(), ret, msg);
	}

	private static native void nativeOnPayResult(String className, int ret, String msg);
}
