/*
 * Tests GameAndroid's lifecycle wiring and its UI helpers on a game started through GameProcess.
 * The first test installs a recording IActivityCallback and checks three things. The plug-ins
 * receive each lifecycle event. The network watcher is registered only while the game is resumed.
 * A daily repeating alarm for NoticeService exists only while the game is paused. The second test
 * checks that the toast and the alert dialog appear once the main looper runs, and that the
 * clipboard helper writes at once.
 */
package com.galtavia.nvhanzi;

import static com.galtavia.nvhanzi.GameProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.PluginWrapper;
import com.galtavia.nvhanzi.utils.NetworkCheckBroadcast;
import com.galtavia.nvhanzi.utils.NoticeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameAndroidTest {

	/**
	 * True if the application context holds a NetworkCheckBroadcast registered for
	 * CONNECTIVITY_ACTION.
	 */
	private static boolean networkWatcherRegistered(Context context) {
		for (ShadowApplication.Wrapper wrapper : shadowOf((android.app.Application) context.getApplicationContext()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof NetworkCheckBroadcast
					&& wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void lifecycleReachesThePluginsTheWatcherAndTheDailyNotice() {
		ActivityController<GameAndroid> controller = GameProcess.startGame(false);
		GameAndroid game = controller.get();
		final List<String> calls = new ArrayList<String>();
		PluginWrapper.setActivityCallback(new IActivityCallback() {
			public void onResume() { calls.add("resume"); }
			public void onPause() { calls.add("pause"); }
			public void onStop() { calls.add("stop"); }
			public void onRestart() { calls.add("restart"); }
			public void onDestroy() { calls.add("destroy"); }
			public void onNewIntent(Intent intent) { calls.add("newIntent " + intent.getAction()); }
			public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode + " " + resultCode); }
		});
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		assertTrue(networkWatcherRegistered(game));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		controller.pause();
		assertFalse(networkWatcherRegistered(game));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
		assertEquals(24L * 60 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(NoticeService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		controller.stop().restart().start().resume();
		assertTrue(networkWatcherRegistered(game));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		controller.newIntent(new Intent("again"));
		Intent request = new Intent("pick");
		game.startActivityForResult(request, 3);
		// The result is forwarded as request code 3 and result code 7.
		shadowOf(game).receiveResult(request, 7, null);
		controller.pause().stop().destroy();
		assertEquals("[pause, stop, restart, resume, newIntent again, result 3 7, pause, stop, destroy]", calls.toString());
	}

	@Test
	public void toastDialogAndClipboard() {
		GameAndroid game = GameProcess.startGame(false).get();
		game.showToast("hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		game.showAlertDialog("Title", "Message");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals(game.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());

		// The copy is written at once, so the clipboard is read without idling.
		ClipBoardInterface.SetCopyTextContents("invite-code 42");
		ClipboardManager cm = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-code 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
