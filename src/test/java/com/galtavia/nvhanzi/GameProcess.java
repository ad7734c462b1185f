package com.galtavia.nvhanzi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test harness: a cold start of the game's process under Robolectric (the singletons that a new
 * process has not made yet are cleared), and what the native stand-in printed since ("[JNI] ...").
 */
public final class GameProcess {
	/**
	 * Kept so the tee below still writes to the console.
	 */
	private static final PrintStream ORIGINAL_OUT = System.out;
	/**
	 * Class and field names are looked up by reflection. A rename makes reset fail with an
	 * AssertionError.
	 */
	private static final String[][] SINGLETONS = {
			{ "com.galtavia.nvhanzi.utils.GameCenter", "instance" },
			{ "com.galtavia.nvhanzi.utils.MountViewManager", "mInstance" },
			{ "com.elravik.framework.Yj4399Wrapper", "mInstance" },
			{ "com.elravik.framework.PluginWrapper", "sActivityCallback" },
			{ "cn.m4399.operate.OperateCenter", "mInstance" } };
	private static ByteArrayOutputStream printed;

	public static void reset() {
		try {
			for (String[] singleton : SINGLETONS) {
				Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				// Static fields are set to null, as in a process that has not created them yet.
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		printed = new ByteArrayOutputStream();
		// Tees stdout: everything still reaches the console and is also captured for jni().
		// Auto-flush is on.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				ORIGINAL_OUT.write(b);
				printed.write(b);
			}
		}, true));
	}

	/** A new process, with the game screen started as WelcomeActivity starts it. */
	public static ActivityController<GameAndroid> startGame(boolean needCoverVersion) {
		reset();
		Intent intent = new Intent().putExtra(WelcomeActivity.NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY, needCoverVersion);
		// setup runs create, start and resume. The idle then runs whatever start-up posted to the
		// main looper.
		ActivityController<GameAndroid> game = Robolectric.buildActivity(GameAndroid.class, intent).setup();
		idle();
		return game;
	}

	public static String jni() {
		return printed.toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done answers true; fails after 10 s. */
	public static void await(Callable<Boolean> done) throws Exception {
		// The deadline is 10000 ms from now.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.call()) {
				return;
			}
			// Sleeps between polls so background work, such as HTTP calls, can advance.
			Thread.sleep(20);
		}
		fail("timed out; printed:\n" + jni());
	}
}
