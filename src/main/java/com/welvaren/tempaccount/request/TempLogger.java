/*
 * Logging helper that writes tagged messages to Android's Log. info always logs, under a tag of
 * either the caller's file, method and line or the fixed keyword; debug logs only when isEnabled
 * is true. formatMessage puts the keyword in front of every line of the message.
 */
package com.welvaren.tempaccount.request;

import android.text.TextUtils;
import android.util.Log;

public class TempLogger {
	
	static final String TAG = TempLogger.class.getSimpleName();
	private static final String KEYWORD = "[tempuser] ";

	private static String formatLocation(StackTraceElement e, String label) {
		String format;
		if (null != e) {
			String fn = e.getFileName();
			format = String.format("%s[%s:%d]", fn.substring(0,
					fn.lastIndexOf(".")), e.getMethodName(), e.getLineNumber());
			if (!TextUtils.isEmpty(label)) {
				format = label + ">>" + format;
			}
		} else {
			format = label + "[无栈信息]";
		}
		return format;
	}

	private static boolean isEnabled() {
		return "SLog".equals(TAG);
	}

	/**
	 * Takes a fixed depth of the current stack, so adding or removing a call layer between the
	 * logging method and this one changes which frame is reported.
	 */
	private static StackTraceElement callerElement() {
		return Thread.currentThread().getStackTrace()[4];
	}

	public static void debug(String msg) {
		if (isEnabled()) {
			android.util.Log.d(formatLocation(callerElement(), null),
					formatMessage(msg));
		}
	}

	public static void info(String msg) {
		// When not enabled the tag is KEYWORD, since it is not empty; "Ssjj" is used only if
		// KEYWORD were empty.
		String tag = isEnabled() ? formatLocation(callerElement(), null)
				: TextUtils.isEmpty(KEYWORD) ? "Ssjj" : KEYWORD;
		msg = formatMessage(msg);
		Log.i(tag, msg);
	}

	/**
	 * A null message becomes "[tempuser] null"; "a\nb" becomes "[tempuser] a\n[tempuser] b".
	 */
	private static String formatMessage(String msg) {
		if (null == msg) {
			msg = "null";
		} else if (!TextUtils.isEmpty(KEYWORD)) {
			msg = msg.replace("\n", "\n" + KEYWORD);
		}
		return KEYWORD + msg;
	}

}
