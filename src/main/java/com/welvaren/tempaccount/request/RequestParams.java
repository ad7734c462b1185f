/*
 * Holds the common request parameters for account requests: a lazily created singleton whose
 * fields are filled once from the device, package and screen, with network name and carrier
 * re-read when getInstance runs more than 6000 ms after the last refresh. appendParams URL-encodes
 * these fields into a parameter object, plus a signed "ic" value built from signPrefix, bkCode and
 * cdCode. clientId, appKey, loginKey and lastRefreshTime are static and so shared by every caller.
 */
package com.welvaren.tempaccount.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.URLEncoder;

public class RequestParams {

	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile RequestParams instance = null;

	public static String signPrefix = "0";
	public static int MODE_A = 0;
	public static int MODE_B = 1;
	public static int MODE_C = 2;
	private static long lastRefreshTime = 0L;
	/**
	 * Static values meant to be set from outside; appendParams sends clientId on each request.
	 */
	public static String clientId = "", appKey = "", loginKey = "";
	public String appVersion = "", networkName = "", carrier = "",
			screenSize = "", deviceId = "", deviceUniqueId = "",
			packageType = "", packageName = "", channelId = "",
			channelAlias = "", serverId = "0", areaId = "0", osName = "android",
			deviceType = "android", comeFrom = "0", displayMode = "mobile",
			responseType = "token", bkCode = "0", cdCode = "0", extraInfo1 = "";
	public String osVersion = "", deviceModel = "", appLabel = "";
	public int screenWidth = 0, screenHeight = 0;

	private RequestParams(Context c) {
		initFields(c);
	}

	/**
	 * The first call needs a non-null Context, because the constructor reads resources and
	 * services from it.
	 */
	public static RequestParams getInstance(Context ctx) {
		if (instance == null) {
			synchronized (RequestParams.class) {
				if (instance == null) {
					instance = new RequestParams(ctx);
				}
			}
		}

		// 距上次刷新超过6秒时刷新网络和运营商信息
		if (ctx != null
				&& System.currentTimeMillis() - lastRefreshTime > 60 * 100) {
			// Refreshes when more than 60*100 = 6000 ms have passed; a call 7000 ms after the last
			// refresh re-reads the network and carrier, one after 3000 ms does not.
			instance.refreshNetwork(ctx);
		}
		return instance;
	}

	/**
	 * True only when loginKey is neither null nor empty.
	 */
	public static boolean hasLoginKey() {
		return !TextUtils.isEmpty(loginKey);
	}

	/** 刷新网络，运营商信息 */
	private void refreshNetwork(Context ctx) {
		networkName = NetworkUtil.getNetworkName(ctx);
		carrier = TelephonyUtil.getCarrier(ctx);// 获取运营商信息
		// Updates the shared timestamp so getInstance waits another 6000 ms before the next
		// refresh.
		lastRefreshTime = System.currentTimeMillis();
	}

	/** 初始化参数字段 */
	private void initFields(Context ctx) {
		// 获取屏幕大小
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// 获取应用程序包信息
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			// If the lookup throws, appVersion keeps its empty default.
			appVersion = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		networkName = NetworkUtil.getNetworkName(ctx);// 获取网络名称
		carrier = TelephonyUtil.getCarrier(ctx);// 获取运营商代码

		// e.g. 1080 by 1920 pixels gives "1080*1920".
		screenSize = screenWidth + "*" + screenHeight;
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取设备标识
		deviceId = tm.getDeviceId();
		// A null device id is replaced by a fixed string, so later URL encoding never gets null.
		if (deviceId == null) {
			deviceId = "0000000000000";
		}

		deviceUniqueId = deviceId;

		// 获取渠道信息
		channelId = "channel_219";
		// Strips the prefix, so "channel_219" becomes "219"; channelAlias copies it and its
		// replace finds nothing left to remove.
		channelId = channelId.replace("channel_", "");
		channelAlias = channelId;
		channelAlias = channelAlias.replace("channel_", "");

		// 获取包类型
		packageType = "packageType_1";

		// 获取手机型号信息
		deviceModel = Build.MODEL == null ? "" : Build.MODEL;

		// 获取系统版本信息
		osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;

		// 获取应用程序名称
		appLabel = getAppLabel(ctx);

		// Set here so the first getInstance right after creation does not refresh again.
		lastRefreshTime = System.currentTimeMillis();

		packageName = ctx.getPackageName();
		
		bkCode = TelephonyUtil.getBkCode();
	}

	/**
	 * Returns the application label, or an empty string when the package lookup fails.
	 */
	private static String getAppLabel(Context ctx) {
		String appName = "";
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			ApplicationInfo ai = pi.applicationInfo;
			appName = pm.getApplicationLabel(ai).toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	/** 将公共请求参数（URL 编码后）追加到 params */
	public void appendParams(com.welvaren.xutils.c.g params) {
		// Every value goes through the one-argument URLEncoder.encode, which uses the platform
		// default charset.
		params.a("client_id", URLEncoder.encode(clientId));
		params.a("channel_id", URLEncoder.encode(channelId));
		params.a("serverId", URLEncoder.encode(serverId));
		params.a("packageType", URLEncoder.encode(packageType));
		params.a("sdkVersion", URLEncoder.encode("2.1.0"));
		params.a("did", URLEncoder.encode(deviceId));
		params.a("device_id", URLEncoder.encode(deviceUniqueId));
		params.a("appVersion", URLEncoder.encode(appVersion));
		params.a("osVersion", URLEncoder.encode(osVersion));
		params.a("nm", URLEncoder.encode(networkName));
		params.a("areaId", URLEncoder.encode(areaId));
		params.a("screen", URLEncoder.encode(screenSize));
		params.a("os", URLEncoder.encode(osName));
		params.a("comeFrom", URLEncoder.encode(comeFrom));
		params.a("display", URLEncoder.encode(displayMode));
		params.a("response_type", URLEncoder.encode(responseType));
		params.a("mno", URLEncoder.encode(carrier));//运营商
		params.a("deviceType", URLEncoder.encode(deviceType));
		params.a("device", URLEncoder.encode(deviceModel));
		
		// With the defaults the text is "0|bk:0|cd:0"; bkCode comes from TelephonyUtil in
		// initFields.
		String t = String.format("%s|bk:%s|cd:%s", signPrefix,bkCode,cdCode);
		String sic = new String(TelephonyUtil.encode(t.getBytes()));
		// The encoded bytes are turned into a String, prefixed with "M" and URL-encoded before
		// being sent as "ic".
		params.a("ic", URLEncoder.encode("M"+sic));
	}
}
