/*
 * Prints, rather than asserts, the path from launcher to game screen. The welcome activity is
 * built, and the main looper is moved two seconds ahead so its delayed hand-off runs. The intent
 * it started is then used to build GameAndroid, whose view tree is dumped.
 */
package com.galtavia.nvhanzi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The program's start under Robolectric, its host here (README: start command): the launcher
 * screen, its 2 s splash, then the game screen and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() {
		System.out.println("== WelcomeActivity (launcher)");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// idleFor moves the looper's virtual clock ahead and runs every task that falls due within
		// those 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// If the splash started nothing, next is null and this line throws instead of printing.
		System.out.println("== after 2 s: finishing=" + welcome.isFinishing() + ", opens " + next.getComponent().getShortClassName());

		GameAndroid game = Robolectric.buildActivity(GameAndroid.class, next).setup().get();
		// idle() runs tasks that were posted during setup and are already due, so the dump shows
		// the views they add or change.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== GameAndroid shows:");
		print(game.findViewById(android.R.id.content), "  ");
	}

	/**
	 * Walks the tree depth first and prints each child two spaces deeper than its parent.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " visibility=" + view.getVisibility());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
