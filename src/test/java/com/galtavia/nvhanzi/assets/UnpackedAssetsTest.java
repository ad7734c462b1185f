/*
 * Runs WelcomeActivity.init() against a real folder under the app's data dir. clean() wipes that
 * folder before and after each test. Each test then reads the status text, the extra on the intent
 * that opens the game, and the files written. runInit() builds a fresh welcome screen each time
 * and waits until it finishes. The tests cover a first copy followed by a verify, a recopy after
 * each kind of damage, a copy that cannot write, and GameAndroid rewriting the manifest from the
 * folder's contents.
 */
package com.galtavia.nvhanzi.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.galtavia.nvhanzi.GameAndroid;
import com.galtavia.nvhanzi.GameProcess;
import com.galtavia.nvhanzi.R;
import com.galtavia.nvhanzi.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** WelcomeActivity.init(): the assets folder in the app's data dir checked against its manifest. */
@RunWith(RobolectricTestRunner.class)
public class UnpackedAssetsTest {
	/**
	 * A fixed path inside the package's data dir, where the tests read and write real files.
	 */
	private static final File DIR = new File("/data/data/com.galtavia.nvhanzi/assets");
	private static final File PLACEHOLDER = new File(DIR, "data/placeholder.txt");
	private static final File MANIFEST = new File(DIR, "AndroidManifest.xml");

	/**
	 * Deletes children first, because File.delete removes a directory only once it is empty.
	 * listFiles gives null for plain files and missing paths, which ends the recursion, and the
	 * ignored result of delete lets a missing path pass.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Running the wipe both before and after each test means every test starts with no folder, so
	 * its first init() has to copy.
	 */
	@Before
	@After
	public void clean() {
		delete(DIR);
	}

	private WelcomeActivity welcome;

	/** Runs init() until the welcome screen moves on; returns the intent it opens the game with. */
	private Intent runInit() throws Exception {
		GameProcess.reset();
		// Each call replaces welcome with a new screen, and status() reads from whichever screen
		// was built last.
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.init();
		// The condition given to await is the welcome screen finishing, which is when the game
		// intent has been started.
		GameProcess.await(new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		return shadowOf(welcome).getNextStartedActivity();
	}

	private String status() {
		return ((TextView) welcome.findViewById(R.id.assets_status_text)).getText().toString();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstRunCopiesThenSecondRunVerifies() throws Exception {
		Intent open = runInit();
		// With no folder at the start, the first run must copy and ask the game to reset its
		// stored version.
		assertEquals(welcome.getString(R.string.copy_success), status());
		assertTrue(open.getBooleanExtra(WelcomeActivity.NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY, false));
		// This text is 70 bytes in UTF-8, the size that the manifest line below must list.
		assertEquals("Placeholder for the game resources, which are not in this repository.\n", read(PLACEHOLDER));
		assertTrue(read(MANIFEST).contains("<file name=\"data/placeholder.txt\" size=\"70\" />"));

		// A game built with the true extra must pass version 1.0 to
		// resetVersionInCCUserDefaultNative.
		Robolectric.buildActivity(GameAndroid.class, open).setup();
		assertTrue(GameProcess.jni().contains("[JNI] resetVersionInCCUserDefaultNative 1.0\n"));

		// The folder left intact by the first run must verify. Because the default passed is true,
		// the extra must actually be present and set to false.
		open = runInit();
		assertEquals(welcome.getString(R.string.verify_success), status());
		assertFalse(open.getBooleanExtra(WelcomeActivity.NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY, true));
	}

	@Test
	public void anyMismatchRecopies() throws Exception {
		// DIR survives between loop passes, so each pass first makes a good copy and then damages
		// it in one way.
		String[] damages = { "resize", "remove", "old version" };
		for (String damage : damages) {
			runInit();
			if (damage.equals("resize")) {
				// Appending "more" grows the file from 70 to 74 bytes, which no longer matches the
				// manifest.
				new FileWriter(PLACEHOLDER, true).append("more").close();
			} else if (damage.equals("remove")) {
				assertTrue(PLACEHOLDER.delete());
			} else {
				// Only the manifest's version attribute changes. Every size still matches, yet
				// this must force a recopy as well.
				Files.write(MANIFEST.toPath(), read(MANIFEST).replace("version=\"1.0\"", "version=\"0.9\"").getBytes(StandardCharsets.UTF_8));
			}
			Intent open = runInit();
			assertEquals(damage, welcome.getString(R.string.copy_success), status());
			assertTrue(damage, open.getBooleanExtra(WelcomeActivity.NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY, false));
			// After the recopy the placeholder is back to its 70 bytes, whatever the damage was.
			assertEquals(damage, 70, PLACEHOLDER.length());
		}
	}

	@Test
	public void failedCopyShowsTheErrorAndStopsTheApp() throws Exception {
		// A folder where the listed file must go: delete leaves folders, so the copy cannot write it.
		assertTrue(new File(PLACEHOLDER, "blocker").getParentFile().mkdirs());
		// The file inside makes the folder non-empty, so nothing can put a plain file at that
		// path.
		assertTrue(new File(PLACEHOLDER, "blocker").createNewFile());
		GameProcess.reset();
		// runInit() is not used here, since the screen never finishes; the condition awaited is an
		// alert dialog appearing instead.
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.init();
		GameProcess.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals(welcome.getString(R.string.copy_error), status());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.copy_error), shadowOf(dialog).getMessage());
		// While the error dialog is open, the welcome screen must not have moved on.
		assertFalse(welcome.isFinishing());

		// The positive button must kill the process and start a home-screen intent; idle() runs
		// whatever the click posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameProcess.idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(shadowOf(welcome).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void gameRebuildsTheManifestFromTheFolder() throws Exception {
		runInit();
		new File(DIR, "extra").mkdirs();
		Files.write(new File(DIR, "extra/new.bin").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(DIR, ".hidden").toPath(), new byte[] { 1 });
		// This game is built without the welcome intent and only has to rewrite the manifest.
		GameAndroid game = Robolectric.buildActivity(GameAndroid.class).setup().get();
		// The folder holds the copied placeholder plus extra/new.bin and .hidden.
		game.reCreateVerifyXml("2.0");

		String manifest = read(MANIFEST);
		// file_size counts listed files, not bytes. The placeholder and new.bin give 2, where
		// their sizes would sum to 73. The dot-file is left out.
		assertTrue(manifest, manifest.contains("<assets version=\"2.0\" file_size=\"2\">"));
		assertTrue(manifest.contains("<file name=\"data/placeholder.txt\" size=\"70\" />"));
		assertTrue(manifest.contains("<file name=\"extra/new.bin\" size=\"3\" />"));
		assertFalse(manifest.contains("hidden"));
	}
}
