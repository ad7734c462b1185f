package com.galtavia.nvhanzi.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.os.Handler;

import com.galtavia.nvhanzi.GameAndroid;

public class JNIUtil {
	private static final String TAG = JNIUtil.class.getSimpleName();
	
	private static GameAndroid mContext;
	
	protected static void doNothing(int times) {}
	
	protected static boolean networkReachabilityJNI() {
		return mContext.networkReachability();
	}
	
	protected static String getUDIDJNI() {
		return mContext.getUDID();
	}
	
	protected static String getAppVersionJNI() {
		return mContext.getAppVersion();
	}
	
	protected static String getSDCardPathJNI() {
		return mContext.getSDCardPath();
	}
	
	protected static String filterEmojiCharJNI(String cString) {
		if (cString != null) {
			StringBuffer sb = new StringBuffer();
			String regex = "[^\\u0000-\\uFFFF]";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(cString);
			while (m.find()) {
				m.appendReplacement(sb, "");
			}
			m.appendTail(sb);
			return sb.toString();
		}
		return null;
	}
	
	protected static void openEMailJNI(String subject, String content, String attachment) {
		mContext.openEMail(subject, content, attachment);
	}
	
	protected static void setActivityIndicatorVisibilityJNI(final boolean isShow) {
		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MountViewManager.singleton().setActivityIndicatorVisibility(isShow);
			}
		});
	}
	
	protected static void showNoticeViewJNI(final String url, final int left, final int top, final int width, final int height) {
		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MountViewManager.singleton().showNoticeView(url, left, top, width, height);
			}
		});
	}
	
	protected static void closeNoticeViewJNI() {
		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MountViewManager.singleton().closeNoticeView();
			}
		});
	}
	
	protected static void playVideoJNI() {
		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				MountViewManager.singleton().playVideo();
			}
		});
	}
	
	protected static void reCreateVerifyXmlJNI(final String filename) {
		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mContext.reCreateVerifyXml(filename);
			}
		});
	}
	
	public static native void onVideoCompletionNative();
	
	public static native void y1(int first, int second);
	
	public static native void setNetworkStateNative(boolean state);
	
	public static native void nativeInitPlugins() ;
	
	public static native void nativeExist();
	
	public static native boolean isFunctionSupported(String serviceName);
	
	public static native boolean isOpenNoticeNative();
	
	public static native void removeFirstVideo();
	
	public static native void removeMask();
	
	public static native void removeVideoMask();
	
	public static native void resetVersionInCCUserDefaultNative(String version);
	
	
	public static void init(GameAndroid context) {
		JNIUtil.mContext = context;
		JNIUtil.setNetworkStateNative(mContext.networkReachability());
	}
}
