/*
 * Tests local notifications, the daily play-again notice and the network watcher on a game started
 * through GameProcess. addLocalNotification starts LocalNotificationIntentService, which the test
 * runs by hand. That sets an RTC alarm whose request code is the notification code. Firing the
 * alarms delivers LocalNotificationReceiver, which posts the notification under that code.
 * NoticeService posts its notice when created and stops itself later. The watcher tells the native
 * side the network state and warns about a mobile connection.
 */
package com.galtavia.nvhanzi;

import static com.galtavia.nvhanzi.GameProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtavia.nvhanzi.utils.NoticeService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Local notifications, the daily notice and the network watcher. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private GameAndroid game;
	private AlarmManager alarms;
	private NotificationManager notifications;

	/**
	 * Toasts left from startup are cleared, so the watcher test can check that no toast appeared.
	 */
	@Before
	public void start() {
		game = GameProcess.startGame(false).get();
		alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowToast.reset();
	}

	/** What the system does with the service that GameAndroid starts. */
	private void runStartedService() {
		Intent started = shadowOf(game).getNextStartedService();
		assertEquals(LocalNotificationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(LocalNotificationIntentService.class, started).create().handleIntent();
	}

	/**
	 * Sends every scheduled alarm's PendingIntent, then idles so that the receiver runs.
	 */
	private void fireAlarms() throws PendingIntent.CanceledException {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			alarm.operation.send();
		}
		idle();
	}

	@Test
	public void localNotificationIsScheduledPostedAndRemoved() throws Exception {
		long now = System.currentTimeMillis();
		GameAndroid.addLocalNotification("t", "b", 60, 4);
		idle();
		runStartedService();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 5000);
		assertNull(shadowOf(notifications).getNotification(4));

		fireAlarms();
		Notification n = shadowOf(notifications).getNotification(4);
		assertEquals("t", shadowOf(n).getContentTitle());
		assertEquals("b", shadowOf(n).getContentText());
		assertEquals(R.drawable.icon, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(GameAndroid.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		GameAndroid.removeLocalNotification(4);
		assertNull(shadowOf(notifications).getNotification(4));
	}

	@Test
	public void eachCodeKeepsOneNotification() throws Exception {
		GameAndroid.addLocalNotification("noon", "lunch", 10, 4);
		GameAndroid.addLocalNotification("evening", "dinner", 20, 5);
		GameAndroid.addLocalNotification("noon again", "lunch again", 30, 4);
		idle();
		runStartedService();
		runStartedService();
		runStartedService();
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		fireAlarms();
		assertEquals(2, shadowOf(notifications).size());
		assertEquals("noon again", shadowOf(shadowOf(notifications).getNotification(4)).getContentTitle());
		assertEquals("evening", shadowOf(shadowOf(notifications).getNotification(5)).getContentTitle());
	}

	@Test
	public void otherTypesPostNothing() {
		Intent intent = new Intent(game, LocalNotificationReceiver.class)
				.putExtra(LocalNotificationReceiver.TYPE_KEY, LocalNotificationReceiver.TYPE_NOTIFY_7DAY)
				.putExtra(LocalNotificationReceiver.NOTIFY_KEY, 2);
		new LocalNotificationReceiver().onReceive(game, intent);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void dailyNoticePostsPlayAgainAndStopsItself() throws Exception {
		ServiceController<NoticeService> controller = Robolectric.buildService(NoticeService.class).create();
		Notification n = shadowOf(notifications).getNotification(R.string.notice_play_again);
		assertEquals(game.getText(R.string.notice_play_again), n.tickerText);
		assertEquals(R.drawable.icon, n.icon);

		Thread.sleep(4000);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		final NoticeService service = controller.get();
		GameProcess.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		controller.destroy();
		assertNull(shadowOf(notifications).getNotification(R.string.notice_play_again));
	}

	@Test
	public void networkWatcherTellsTheGame() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(GameProcess.jni().endsWith("[JNI] setNetworkStateNative false\n"));
		assertNull(ShadowToast.getLatestToast());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(GameProcess.jni().endsWith("[JNI] setNetworkStateNative true\n"));
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(game.getString(R.string.need_wifi), ShadowToast.getTextOfLatestToast());
	}
}
