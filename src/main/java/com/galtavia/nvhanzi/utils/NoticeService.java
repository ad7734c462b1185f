package com.galtavia.nvhanzi.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.galtavia.nvhanzi.R;

public class NoticeService extends Service {
	private static final String TAG = "NoticeService";
	
	/** How long the service stays alive before stopping itself */
	private static final long ELAPSED_TIME = 1000 * 5;
	
	// Repository for the notification manager
	private NotificationManager mNM;
	
	/** The IBinder of the service's communication channel. It only delegates to the default implementation. */
	private final IBinder mBinder = new Binder() {
		
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
		
	};
	
	/** The task we run to stop the service. */
	private Runnable mStopTask = new Runnable() {
		
		@Override
		public void run() {
			// Wait out ELAPSED_TIME on the binder's monitor, then stop.
			long endTime = System.currentTimeMillis() + ELAPSED_TIME;
			// wait can return before its timeout, so each pass recomputes the time left until five
			// seconds, 5000 ms, have passed.
			while (System.currentTimeMillis() < endTime) {
				// wait requires holding mBinder's monitor; without it,
				// IllegalMonitorStateException is thrown.
				synchronized (mBinder) {
					try {
						// Wait until notified or the timeout has elapsed
						mBinder.wait(Math.max(1, endTime - System.currentTimeMillis()));
					} catch (Exception e) {}
				}
			}
			
			// Stop the Service by calling stopSelf(). 
			NoticeService.this.stopSelf();
		}
		
	};
	
	
	/**
	 * Service 的生命周期主要有三个阶段 
	 * 1、创建；Service 只在第一次创建时被调用 
	 * 2、启动；Service 在每次启动时被调用 
	 * 3、停止；Service 在停止时被调用
	 * 
	 * onCreate(), onStart(), and onDestroy() 
	 * onCreate() : 通常用它来做一些入始化的工作 
	 * onDestroy() : 通常用它来做一些销毁的工作 
	 * onStart(Intent intent, int startId) : 通过 startService(Intent intent) 来激活
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	// Called when the service is first created
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, so a start while the service is already running
		// posts no second notification.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.icon, getText(R.string.notice_play_again), System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// Finally, send the notification.
		mNM.notify(R.string.notice_play_again, notification);
		
		// And kick off the task
		new Thread(null, mStopTask, "NoticeService's").start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "NoticeService has destroyed");
		// The string resource id doubles as the notification id. Matching notify, this removes the
		// notice when the stop task ends, about five seconds after it was posted.
		mNM.cancel(R.string.notice_play_again);
	}
	
}
