/*
 * Checks the splash timing on the main looper's virtual clock and the screen it hands over to. It
 * then builds GameAndroid from the handed-over intent and checks its first views, its window flag
 * and its static instance.
 */
package com.galtavia.nvhanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void welcomeOpensTheGameAfterTwoSeconds() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// At 1900 ms the 2 s mark has not passed, so the screen must still be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(welcome.isFinishing());
		// Another 200 ms takes the clock to 2100 ms, past the mark, so the hand-off must have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GameAndroid.class.getName(), next.getComponent().getClassName());

		GameAndroid game = Robolectric.buildActivity(GameAndroid.class, next).setup().get();
		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		// The content view's first child is a frame, and that frame's first child must be the GL
		// surface.
		ViewGroup frame = (ViewGroup) content.getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The static s_Instance must point at the activity just created.
		assertEquals(game, GameAndroid.s_Instance);
	}
}
