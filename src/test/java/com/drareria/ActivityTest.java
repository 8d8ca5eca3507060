/*
 * Robolectric tests that drive the activity the way Android would and check what reaches the
 * engine, as recorded in ShadowDrareriaActivity.received. Each test gets a game that is launched,
 * focused, given a surface and run for three frames, and it is finished afterwards. Input,
 * lifecycle, system-function, file, keyboard, market and storage calls are each checked against
 * the recorded strings or the Robolectric shadows.
 */
package com.drareria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	/**
	 * Replaced before every test, so the recorded events never carry over from one test to the
	 * next.
	 */
	private Game game;

	@Before
	public void start() throws Exception {
		game = Game.start();
	}

	@After
	public void end() throws Exception {
		// Safe to run after a test has already finished the game, because finish returns at once
		// when activity is null.
		game.finish();
	}

	/**
	 * xy holds x,y pairs, so six floats make three pointers, with ids 0, 1 and 2 in that order.
	 */
	private static MotionEvent pointerUp(long time, int lifted, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The index of the lifted pointer goes into the action's index bits; for example, lifted 1
		// with three pointers lifts the one at (300, 400).
		int action = MotionEvent.ACTION_POINTER_UP | (lifted << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// The trailing arguments are meta state, button state, x and y precision, device id, edge
		// flags, source and flags, all left plain.
		return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The numbers after "motion" are the MotionEvent action codes: 0 for down, 1 for up and 6 for
	 * pointer up. Coordinates are scaled by 1228/2560 and 768/1600 and truncated, so 1300 becomes
	 * 623 and 820 becomes 393.
	 */
	@Test
	@Config(qualifiers = "w2560dp-h1600dp")
	public void touchesReachTheEngineScaledToTheScreen() {
		// the display is 2560x1600, the screen 1228x768
		game.activity.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 1280, 800, 0));
		game.activity.onTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 1280, 800, 0));
		// within 400 ms and 32 px: a double click; 500 ms later: a touch again
		game.activity.onTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_DOWN, 1300, 820, 0));
		game.activity.onTouchEvent(MotionEvent.obtain(0, 1800, MotionEvent.ACTION_DOWN, 1300, 820, 0));
		// the lifted pointer is left out
		game.activity.onTouchEvent(pointerUp(1900, 1, 100, 200, 300, 400, 500, 600));
		// Waits for the last event, so the whole sequence is recorded before it is compared.
		Game.received("motion 6 [47, 96, 239, 288]");
		assertEquals(Arrays.asList("motion 0 [614, 384]", "motion 1 [614, 384]", "dclick", "motion 0 [623, 393]",
				"motion 6 [47, 96, 239, 288]"), Game.receivedStartingWith("motion", "dclick"));
	}

	@Test
	public void keysReachTheEngineAndBackAsksToQuit() {
		// Volume up is kept out of the engine: only the A key appears below, as 29 (KEYCODE_A) and
		// 97, the character 'a', with 0 for down and 1 for up.
		game.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		game.activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		Game.received("key 1 29 97");
		assertEquals(Arrays.asList("key 0 29 97", "key 1 29 97"), Game.receivedStartingWith("key"));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back is consumed and opens the quit dialog instead of finishing the activity.
		assertTrue(game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage());
		// Cancel only closes the dialog, so a second Back must open a new one, which the positive
		// button then ends by killing the process.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void focusStopAndANewSurfaceReachTheEngine() throws Exception {
		// Losing focus pauses the engine; each callback then sees the surface destroyed and
		// recreated before focus comes back.
		game.controller.windowFocusChanged(false);
		Game.received("function pause");
		Object first_surface = ReflectionHelpers.getField(game.activity, "surface");
		SurfaceHolder holder = game.view().getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(game.view()).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(holder);
			callback.surfaceCreated(holder);
		}
		game.controller.windowFocusChanged(true);
		Game.received("destroy");
		game.frames(3);
		// After the frames run, the activity holds a new surface object, not the one it had
		// before.
		assertNotSame(first_surface, ReflectionHelpers.getField(game.activity, "surface"));

		DrareriaActivity activity = game.activity;
		// The game is finished here so the ended activity can be inspected; the finish in @After
		// then does nothing.
		game.finish();
		// The empty prefix matches every entry, so this is the engine's full history in order.
		assertEquals(Arrays.asList("function resume", "function pause", "function resume", "destroy", "function stop", "shutdown"),
				Game.receivedStartingWith(""));
		assertFalse(activity.render.isAlive());
		assertNull(ReflectionHelpers.getField(activity, "surface"));
		assertNull(ReflectionHelpers.getField(activity, "context"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void systemFunctionsReachTheEngineWithTheirArguments() {
		// The first two calls are recorded by the time they return; the async one is waited for.
		// Arguments are joined with spaces, and the float prints as 0.5.
		game.activity.runSystemFunction("waits", 1, 2);
		assertEquals(Arrays.asList("function waits 1 2"), Game.receivedStartingWith("function waits"));
		game.activity.runSystemFunctionLocal("local", "a", "b", "c");
		assertEquals(Arrays.asList("function local a b c"), Game.receivedStartingWith("function local"));
		game.activity.runSystemFunctionAsync("async", 0.5f);
		Game.received("function async 0.5");
	}

	@Test
	public void theEngineReadsItsDataThroughTheFilesApi() {
		assertEquals(2, game.activity.getNumFiles());
		assertEquals("engine.cfg", game.activity.getFileName(0));
		// A name that does not match the file at that index gives -1.
		assertEquals(-1, game.activity.selectFile(1, "missing.cfg"));
		int size = game.activity.selectFile(0, game.activity.getFileName(0));
		// 17 is the byte length of "render_shaders 0\n", the first file's content.
		assertEquals(17, size);
		byte[] data = new byte[size];
		assertTrue(game.activity.readFile(0, data, size));
		assertArrayEquals("render_shaders 0\n".getBytes(), data);
	}

	@Test
	public void showsTheKeyboard() {
		game.activity.setKeyboardShow(true);
		assertTrue(shadowOf((InputMethodManager) game.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void rateOpensTheMarketPageOrSaysItCant() {
		game.activity.rate();
		Game.idle();
		Intent market = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.drareria.oilrush", market.getDataString());

		// With activity checking on, starting an activity that nothing resolves fails, so the same
		// call now ends in the error dialog.
		shadowOf(game.app).checkActivities(true);
		game.activity.rate();
		Game.idle();
		assertEquals("Couldn't launch the market", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void freeSpaceComesFromTheAvailableBlocks() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 2600);
		// Only the available blocks count: 2600 blocks times the block size, divided by 1024 twice
		// in integer arithmetic, which drops the remainder.
		assertEquals(2600 * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, game.activity.getFreeSpaceMB());
	}
}
