/*
 * Starts the game in @Before and calls JNIUtil's static helpers directly, then checks their
 * effects through Robolectric shadows and the text returned by GameProcess.jni(). After each call
 * whose effect is a toast or a view change, the tests call idle() before looking.
 */
package com.galtavia.nvhanzi.utils;

import static com.galtavia.nvhanzi.GameProcess.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.galtavia.nvhanzi.GameAndroid;
import com.galtavia.nvhanzi.GameProcess;
import com.galtavia.nvhanzi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The helpers that the native game calls, after GameAndroid has started. */
@RunWith(RobolectricTestRunner.class)
public class JNIUtilTest {
	private GameAndroid game;

	private ActivityController<GameAndroid> controller;

	@Before
	public void start() {
		// The controller is kept so tests can pause and resume the game, as the video test does.
		controller = GameProcess.startGame(false);
		game = controller.get();
		// Clears toasts shown while the game started, so the null checks only see toasts from this
		// test.
		ShadowToast.reset();
	}

	/**
	 * null leaves no active network; any other value sets a connected network of that type.
	 */
	private void setNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void networkReachabilityWarnsOffWifi() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// On Wi-Fi the network is reachable and no warning is shown.
		assertTrue(JNIUtil.networkReachabilityJNI());
		idle();
		assertNull(ShadowToast.getLatestToast());

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// Mobile data still counts as reachable but must show the need_wifi toast.
		assertTrue(JNIUtil.networkReachabilityJNI());
		idle();
		assertEquals(game.getString(R.string.need_wifi), ShadowToast.getTextOfLatestToast());

		// Clears the mobile-data toast so the next null check is not fooled by it.
		ShadowToast.reset();
		setNetwork(null);
		// With no active network the answer is false and no toast is shown.
		assertFalse(JNIUtil.networkReachabilityJNI());
		idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void deviceFacts() {
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		// A device id, when present, is what the helper returns.
		assertEquals("860000000000001", JNIUtil.getUDIDJNI());
		shadowOf(tm).setDeviceId(null);
		// With the device id cleared, the helper must fall back to the ANDROID_ID setting.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", JNIUtil.getUDIDJNI());

		assertEquals("1.0", JNIUtil.getAppVersionJNI());
		// With external storage not mounted the path is empty; once it is mounted, the path must
		// end in a slash.
		assertEquals("", JNIUtil.getSDCardPathJNI());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(JNIUtil.getSDCardPathJNI().endsWith("/"));
	}

	@Test
	public void filterEmojiKeepsTheBasicPlane() {
		// Each surrogate pair is a character outside the Basic Multilingual Plane and is dropped,
		// while the Chinese characters inside it are kept. null goes through as null.
		assertEquals("ab中文", JNIUtil.filterEmojiCharJNI("a\uD83D\uDE00b中文\uD83C\uDF89"));
		assertNull(JNIUtil.filterEmojiCharJNI(null));
	}

	@Test
	public void openEMailStartsAChooserOrToasts() {
		JNIUtil.openEMailJNI("help@example.com", "Subject", "Body");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

		// checkActivities(true) makes startActivity throw when no activity resolves the intent, so
		// this second call must end in the send_email_error toast.
		shadowOf(game.getApplication()).checkActivities(true);
		JNIUtil.openEMailJNI("help@example.com", "Subject", "Body");
		idle();
		assertEquals(game.getString(R.string.send_email_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityIndicatorShowsAndHides() {
		View bar = game.findViewById(MountViewManager.ID_PROGRESS_BAR);
		JNIUtil.setActivityIndicatorVisibilityJNI(true);
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		JNIUtil.setActivityIndicatorVisibilityJNI(false);
		idle();
		// When hidden, the bar must be INVISIBLE and not GONE.
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void noticeViewIsMountedThenRemoved() {
		// The four numbers are used as x, y, width and height. Below they become left margin 10,
		// top margin 20, width 300 and height 200 of the web view's layout params.
		JNIUtil.showNoticeViewJNI("http://127.0.0.1/notice.html", 10, 20, 300, 200);
		idle();
		WebView web = (WebView) game.findViewById(MountViewManager.ID_WEB_VIEW);
		assertEquals("http://127.0.0.1/notice.html", shadowOf(web).getLastLoadedUrl());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		ViewGroup layout = (ViewGroup) game.findViewById(MountViewManager.ID_LAYOUT_WEB);
		// The web layout must be attached to a parent in the game's view tree.
		assertTrue(layout.getParent() instanceof ViewGroup);

		JNIUtil.closeNoticeViewJNI();
		idle();
		// Closing must take the layout out of the tree, not just hide it.
		assertNull(game.findViewById(MountViewManager.ID_LAYOUT_WEB));
	}

	@Test
	public void inGameVideoPlaysAndTellsTheGameWhenDone() {
		JNIUtil.playVideoJNI();
		idle();
		VideoView video = (VideoView) game.findViewById(MountViewManager.ID_VIDEO_VIEW);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertTrue(video.hasFocus());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals("android.resource://com.galtavia.nvhanzi/" + R.raw.cqzyflash, shadowOf(video).getVideoURIString());

		// Completion must hide the view with GONE and log onVideoCompletionNative.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.GONE, video.getVisibility());
		assertTrue(GameProcess.jni().contains("[JNI] onVideoCompletionNative"));
	}

	@Test
	public void inGameVideoPausesAndResumesWithTheGame() {
		JNIUtil.playVideoJNI();
		idle();
		VideoView video = (VideoView) game.findViewById(MountViewManager.ID_VIDEO_VIEW);
		// The position is set to 1500 ms before pausing.
		video.seekTo(1500);
		controller.pause();
		assertFalse(video.isPlaying());

		// Seeking to 0 while paused must not matter. After resume the video is at 1500 again, so
		// the pause handling must keep the position and seek back to it.
		video.seekTo(0);
		controller.resume();
		assertTrue(video.isPlaying());
		assertEquals(1500, video.getCurrentPosition());
	}
}
