package com.galtavia.nvhanzi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules, TIME_KEY seconds from now, a broadcast to LocalNotificationReceiver with the same
 * extras; the notify code is the request code, so a repeat code replaces the earlier alarm.
 */
public class LocalNotificationIntentService extends IntentService {

	public LocalNotificationIntentService() {
		super("LocalNotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int nSecond = intent.getIntExtra(LocalNotificationReceiver.TIME_KEY, 0);
		int nNotifyCode = intent.getIntExtra(LocalNotificationReceiver.NOTIFY_KEY, 0);

		Intent it = new Intent(this, LocalNotificationReceiver.class);
		it.putExtras(intent);
		PendingIntent pi = PendingIntent.getBroadcast(this, nNotifyCode, it, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The multiply is done in long, so a large second count cannot overflow int. For example,
		// 60 gives now + 60000 ms. A missing TIME_KEY reads as 0, so the alarm is due at once.
		manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSecond * 1000L, pi);
	}
}
