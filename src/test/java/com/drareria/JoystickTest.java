/*
 * Drives the activity's generic-motion and key handlers with joystick, touch-screen and keyboard
 * input, then runs frames and checks which joystick functions reached the engine.
 * ShadowDrareriaActivity's jni_update calls getJoystickEvents once per frame, so the checks come
 * after game.frames.
 */
package com.drareria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {
	/**
	 * Builds a one-pointer ACTION_MOVE at the given X and Y axis values. The source argument
	 * decides whether the activity takes it as the joystick's.
	 */
	private static MotionEvent move(int source, float x, float y) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
	}

	@Test
	public void gamepadChangesReachTheEngineOnceEachInOrder() throws Exception {
		Game game = Game.start();
		assertTrue(game.activity.onGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK, 0.5f, -1f)));
		// the same position again is no change
		assertTrue(game.activity.onGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK, 0.5f, -1f)));
		assertTrue(game.activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		assertTrue(game.activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		// neither a touch-screen motion nor a key that is no gamepad button is the joystick's
		assertFalse(game.activity.onGenericMotionEvent(move(InputDevice.SOURCE_TOUCHSCREEN, 0.1f, 0.1f)));
		game.activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// The expected string has the shape of the shadow's jni_key_event record: action 0 is
		// ACTION_DOWN, 29 is KEYCODE_A and 97 is 'a'. So the plain A key is an ordinary key event.
		Game.received("key 0 29 97");
		game.frames(3);
		// Exactly three entries are expected. The repeated position adds no second stick call, and
		// 96 is KEYCODE_BUTTON_A. The shadow prints -1f as -1.0 through String.valueOf.
		assertEquals(Arrays.asList("function onJoystickLeftStick 0.5 -1.0", "function onJoystickButtonDown 96",
				"function onJoystickButtonUp 96"), Game.receivedStartingWith("function onJoystick"));
		game.finish();
	}
}
