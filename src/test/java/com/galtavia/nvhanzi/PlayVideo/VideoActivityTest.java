/*
 * Checks the full-screen video screen that GameAndroid.playVideo() opens. open() starts the game
 * through GameProcess, takes the intent that playVideo() fired from the game's shadow, and builds
 * VideoActivity from that same intent. Each test then fires the VideoView's listeners through its
 * shadow, or pauses the activity. It then checks that the screen finishes and looks at how the
 * text returned by GameProcess.jni() ends.
 */
package com.galtavia.nvhanzi.PlayVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.galtavia.nvhanzi.GameAndroid;
import com.galtavia.nvhanzi.GameProcess;
import com.galtavia.nvhanzi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	/** The video screen as GameAndroid.playVideo() opens it. */
	private ActivityController<VideoActivity> open() {
		// startGame returns an activity controller; only its GameAndroid is needed here, as the
		// activity that playVideo() starts from.
		GameAndroid game = GameProcess.startGame(false).get();
		GameAndroid.playVideo();
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so a
		// second open() in the same test reads only the intent its own playVideo() call fired.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the activity has already
		// set up and started its video when the test reads it.
		return Robolectric.buildActivity(VideoActivity.class, intent).setup();
	}

	@Test
	public void playsTheRawVideoFullScreenAndClosesWhenDone() {
		VideoActivity activity = open().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		VideoView video = (VideoView) activity.findViewById(R.id.VideoView01);
		// The expected URI is the package name plus the raw resource id, so it follows the id
		// rather than a file name.
		assertEquals("android.resource://com.galtavia.nvhanzi/" + R.raw.cqzyflash, shadowOf(video).getVideoURIString());
		assertEquals(0x7f040001, R.raw.cqzyflash);
		// START here means start() was called on the view while the activity was being set up.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// The listener gets a null player, so this test passes only if the completion handler does
		// not use its argument.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		// endsWith makes removeVideoMask the last JNI call in the text, not just one somewhere
		// earlier.
		assertTrue(GameProcess.jni().endsWith("[JNI] removeVideoMask\n"));
	}

	@Test
	public void closesOnErrorAndOnPause() {
		VideoActivity activity = open().get();
		VideoView video = (VideoView) activity.findViewById(R.id.VideoView01);
		// The error listener also gets a null player. Passing requires that the handler finishes
		// the screen without using the player.
		shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
		assertTrue(activity.isFinishing());
		assertTrue(GameProcess.jni().endsWith("[JNI] removeVideoMask\n"));

		// A second open() in the same test starts the game again and gives a new activity with its
		// own intent.
		ActivityController<VideoActivity> controller = open();
		// Only a pause, with no completion or error, must be enough to finish the screen.
		controller.pause();
		assertTrue(controller.get().isFinishing());
		// The expected tail puts removeFirstVideo last, right after removeVideoMask.
		assertTrue(GameProcess.jni().endsWith("[JNI] removeVideoMask\n[JNI] removeFirstVideo\n"));
	}
}
