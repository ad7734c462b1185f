/*
 * Plug-in framework (stand-in, see README): the developer parameters (assets/plugin_params.properties),
 * the game's debug flag and orientation, network state, logging, and the HTTP POST to the game's
 * servers named in the parameters.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class PluginHelper {
	private static final String TAG = "PluginHelper";
	private static final String PARAMS_FILE = "plugin_params.properties";
	private static Hashtable<String, String> sParams = null;

	/** Read once from the assets; later calls give the same table. */
	public static Hashtable<String, String> getParamsInfo() {
		if (sParams == null) {
			Hashtable<String, String> params = new Hashtable<String, String>();
			try {
				InputStream in = PluginWrapper.getContext().getAssets().open(PARAMS_FILE);
				Properties properties = new Properties();
				properties.load(in);
				in.close();
				for (String name : properties.stringPropertyNames()) {
					params.put(name, properties.getProperty(name));
				}
			} catch (Exception e) {
				LogE(TAG, "cannot read " + PARAMS_FILE, e);
			}
			sParams = params;
		}
		return sParams;
	}

	public static boolean getDebugModeStatus() {
		return (PluginWrapper.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** From the game activity's declared screenOrientation. */
	public static String getApplicationOrientation() {
		Activity activity = PluginWrapper.getContext();
		int orientation;
		try {
			orientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			orientation = activity.getRequestedOrientation();
		}
		return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? "landscape" : "portrait";
	}

	public static boolean networkReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogE(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}

	/** POSTs the params, form-encoded, to the URL that the parameter urlKey names, off the main thread. */
	static void post(final String urlKey, final Hashtable<String, String> params, final SdkHttpListener listener) {
		final String url = getParamsInfo().get(urlKey);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (body.length() > 0) body.append('&');
						body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					InputStream in = conn.getInputStream();
					response = new String(in.readAllBytes(), "UTF-8");
					in.close();
				} catch (Exception e) {
					LogE(TAG, "POST " + url + " failed", e);
					listener.onError();
					return;
				}
				listener.onResponse(response);
			}
		}).start();
	}
}
