/*
 * Broadcast receiver that turns an intent of type TYPE_NOTIFY into a status-bar notification which
 * opens GameAndroid when tapped. The intent carries its title, body and an integer code under the
 * key constants here; that code serves as both the PendingIntent request code and the notification
 * id, so a later broadcast with the same code replaces the earlier notification.
 */
package com.galtavia.nvhanzi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
	public static final String TAG = "LocalNotificationReceiver";
	
	/**
	 * Extra keys shared with GameAndroid.addLocalNotification, which fills the same names.
	 */
	public static final String TYPE_KEY = "TYPE_KEY";
	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String BODY_KEY = "BODY_KEY";
	public static final String TIME_KEY = "TIME_KEY";
	public static final String NOTIFY_KEY = "NOTIFY_KEY";
	
	public static final int TYPE_NOTIFY_7DAY = 0x2;
	public static final int TYPE_NOTIFY_TILI = 0x3;
	public static final int TYPE_NOTIFY_12_CLOCK = 0x4;
	public static final int TYPE_NOTIFY_18_CLOCK = 0x5;
	
	public static final int TYPE_NOTIFY = 0x1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		int nType = intent.getIntExtra(TYPE_KEY, 0);
		// A missing NOTIFY_KEY defaults to 0, so such notifications all share id 0 and replace
		// each other.
		int nNotifyCode = intent.getIntExtra(NOTIFY_KEY, 0);
		
		Log.i(TAG, "onReceive Type " + nType);
		// Only type 1 builds a notification; any other value, including the default 0, is logged
		// and ignored.
		if (TYPE_NOTIFY == nType) {
			
			String strTitle = intent.getStringExtra(TITLE_KEY);
			String strBody = intent.getStringExtra(BODY_KEY);
			
			Intent it = new Intent(context, GameAndroid.class);
	        // Using the code as request code keeps PendingIntents with different codes apart.
	        PendingIntent pi = PendingIntent.getActivity(context, nNotifyCode, it, 0);

	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	        builder.setContentIntent(pi);
	        builder.setContentTitle(strTitle);
	        builder.setContentText(strBody);
	        builder.setSmallIcon(R.drawable.icon);
	        // Auto-cancel removes the notification once the user taps it.
	        builder.setAutoCancel(true);
	        builder.setWhen(System.currentTimeMillis());

	        Notification notification = builder.build();

	        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        manager.notify(nNotifyCode, notification);
			
		}	
	}
	
	/**
	 * Cancels the notification posted under the given code by onReceive.
	 */
	public void onDestory(Context context, int notifyCode) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
	    manager.cancel(notifyCode); 
	}
}
