package com.drareria.oilrush.joystick;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.drareria.DrareriaActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * AndroidJoystick records gamepad sticks, hat, triggers and buttons as they come on the UI thread
 * and hands them to the engine from its render thread, once each.
 */
public class AndroidJoystick {

	// axis pairs and the system functions that receive them
	private static final int[][] AXES = {
		{ MotionEvent.AXIS_X, MotionEvent.AXIS_Y },
		{ MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ },
		{ MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y },
		{ MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER }
	};
	/**
	 * AXES_FUNCTIONS[i] receives the pair AXES[i]; both arrays must keep the same length and
	 * order.
	 */
	private static final String[] AXES_FUNCTIONS = {
		"onJoystickLeftStick", "onJoystickRightStick", "onJoystickHat", "onJoystickTriggers"
	};
	private static final String BUTTON_DOWN_FUNCTION = "onJoystickButtonDown";
	private static final String BUTTON_UP_FUNCTION = "onJoystickButtonUp";

	// one recorded change: an axis pair's values, or a button code when values is null
	private static class Change {
		public String function;
		public float[] values;
		public int button;
	}

	private DrareriaActivity activity;
	/**
	 * The last values per pair, starting at 0, 0, so a first move that leaves a pair at 0, 0
	 * records nothing for it.
	 */
	private float[][] axes = new float[AXES.length][2];
	private List<Change> changes = new ArrayList<Change>();

	public AndroidJoystick(DrareriaActivity activity_) {
		activity = activity_;
	}

	/**
	 * Gamepad axes and buttons are reported from Android 3.1 (API 12) on.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Records the axis pairs that a joystick move changed.
	 * @return true if the event came from a joystick and was consumed
	 */
	public synchronized boolean processGenericMotionEvent(MotionEvent event) {
		// Anything but a joystick move returns false and is left to the caller.
		if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.getAction() != MotionEvent.ACTION_MOVE)
			return false;
		for (int i = 0; i < AXES.length; i++) {
			float x = event.getAxisValue(AXES[i][0]);
			float y = event.getAxisValue(AXES[i][1]);
			// Exact float comparison: any change, however small, is recorded; an unchanged pair
			// adds nothing.
			if (x != axes[i][0] || y != axes[i][1]) {
				axes[i][0] = x;
				axes[i][1] = y;
				Change change = new Change();
				change.function = AXES_FUNCTIONS[i];
				change.values = new float[]{ x, y };
				changes.add(change);
			}
		}
		return true;
	}

	public boolean processKeyDown(int keyCode, KeyEvent event) {
		return processButton(BUTTON_DOWN_FUNCTION, keyCode);
	}

	public boolean processKeyUp(int keyCode, KeyEvent event) {
		return processButton(BUTTON_UP_FUNCTION, keyCode);
	}

	/**
	 * Runs on the UI thread while sendEvents swaps the list on the render thread, hence the lock.
	 */
	private synchronized boolean processButton(String function, int keyCode) {
		if (!KeyEvent.isGamepadButton(keyCode))
			return false;
		Change change = new Change();
		change.function = function;
		change.button = keyCode;
		changes.add(change);
		return true;
	}

	/**
	 * Hands the recorded changes to the engine and forgets them. Called on the render thread, so
	 * the engine is called directly.
	 */
	public void sendEvents() {
		DrareriaActivity engine;
		List<Change> sent;
		// The list is swapped under the lock and the engine is called outside it, so the UI thread
		// never waits on the engine; changes recorded meanwhile go out on the next call.
		synchronized (this) {
			if (activity == null || changes.isEmpty())
				return;
			engine = activity;
			sent = changes;
			changes = new ArrayList<Change>();
		}
		for (Change change : sent) {
			// values is null only for button changes.
			if (change.values == null)
				engine.runSystemFunctionLocal(change.function, change.button);
			else
				engine.runSystemFunctionLocal(change.function, change.values[0], change.values[1]);
		}
	}

	/**
	 * Afterwards sendEvents returns at once, and changes recorded later are never sent.
	 */
	public synchronized void dispose() {
		changes.clear();
		activity = null;
	}
}
