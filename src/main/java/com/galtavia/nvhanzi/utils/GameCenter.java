/*
 * Keeps one shared instance that owns an AlarmManager and a PendingIntent which starts
 * NoticeService. addNotification schedules a repeating wakeup alarm, but only when native code
 * reports notices as enabled; cancelNotification removes that alarm through the same
 * PendingIntent. getInstance(GameAndroid) must run before getInstanceAgain, which otherwise
 * returns null.
 */
package com.galtavia.nvhanzi.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.galtavia.nvhanzi.GameAndroid;

public final class GameCenter {
	private static final String TAG = "GameCenter";
	
	/**
	 * One day in milliseconds.
	 */
	private static final long ALARM_TIME = AlarmManager.INTERVAL_DAY;
	
	private GameAndroid mContext;
	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmSender;
	
	
	private static GameCenter instance = null;

	private GameCenter(GameAndroid context) {
		this.mContext = context;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mAlarmSender = PendingIntent.getService(mContext, 0, new Intent(mContext, NoticeService.class), 0);
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static GameCenter getInstance(GameAndroid context) {
		if (instance == null)
			instance = new GameCenter(context);
		return instance;
	}
	
	public static GameCenter getInstanceAgain() {
		return instance;
	}
	
	public void PraiseGame() {
		Log.d(TAG, "PraiseGame---");
		
	}

	public void addNotification() {
		if (JNIUtil.isOpenNoticeNative()) {
			// The first alarm fires one day after now on the elapsed-time clock, which also counts
			// time spent asleep. It then repeats every day.
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ALARM_TIME, ALARM_TIME, mAlarmSender);
			Log.d(TAG, "addNotification---");
		}
	}
	
	public void cancelNotification() {
		mAlarmManager.cancel(mAlarmSender);
		Log.d(TAG, "cancelNotification---");
	}
	
}
