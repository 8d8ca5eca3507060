/*
 * Stand-in for the native engine (libDrareriaActivity) under Robolectric: it answers
 * DrareriaActivity's native jni_* methods and keeps what it receives, in order, for the start and
 * the tests. It draws nothing and runs no game.
 */
package com.drareria;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@DoNotInstrument
@Implements(DrareriaActivity.class)
public class ShadowDrareriaActivity extends ShadowActivity {
	private static final long FRAME_MS = 16;
	// the system functions the engine has, of those the activity asks about
	private static final Set<String> SYSTEM_FUNCTIONS = new HashSet<String>(Arrays.asList("resume", "pause", "stop"));

	/** what jni_init received */
	public static volatile String initPath;
	public static volatile int initWidth, initHeight;
	public static volatile String[] initArgs;
	/** frames run so far */
	public static volatile int frames;
	/** what the other jni_* methods received, in order */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private static volatile boolean initAnswer = true;

	@RealObject private DrareriaActivity activity;
	private Method joystick_events;

	/** A test's own call: makes jni_init answer false. */
	public static void failInit() {
		initAnswer = false;
	}

	/** Forgets what the last run received; the host calls it before each launch. */
	public static void reset() {
		initAnswer = true;
		initPath = null;
		initArgs = null;
		initWidth = initHeight = frames = 0;
		received.clear();
	}

	@Implementation
	protected boolean jni_init(String path, int width, int height, String[] cmd) {
		initPath = path;
		initWidth = width;
		initHeight = height;
		initArgs = cmd;
		// the engine calls back the class that follows -java_activity
		int i = Arrays.asList(cmd).indexOf("-java_activity");
		if (i >= 0 && i + 1 < cmd.length) {
			try {
				Class<?> java_activity = Class.forName(cmd[i + 1].replace('/', '.'), false, activity.getClass().getClassLoader());
				if (java_activity.isInstance(activity))
					joystick_events = java_activity.getMethod("getJoystickEvents");
			} catch (ReflectiveOperationException e) {
				joystick_events = null;
			}
		}
		return initAnswer;
	}

	@Implementation
	protected boolean jni_update() {
		activity.swapEGL();
		if (joystick_events != null) {
			try {
				joystick_events.invoke(activity);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		frames++;
		try {
			Thread.sleep(FRAME_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	@Implementation
	protected boolean jni_shutdown() {
		received.add("shutdown");
		return true;
	}

	@Implementation
	protected boolean jni_destroy() {
		received.add("destroy");
		return true;
	}

	@Implementation
	protected boolean jni_is_system_function(String name, int args) {
		return SYSTEM_FUNCTIONS.contains(name);
	}

	@Implementation
	protected DrareriaActivity.Variable jni_run_system_function(String name) {
		received.add("function " + name);
		return activity.new Variable();
	}

	@Implementation
	protected DrareriaActivity.Variable jni_run_system_function(String name, DrareriaActivity.Variable[] args) {
		StringBuilder b = new StringBuilder("function ").append(name);
		for (DrareriaActivity.Variable arg : args) {
			b.append(' ').append(arg.isInt() ? String.valueOf(arg.getInt()) : arg.isFloat() ? String.valueOf(arg.getFloat()) : arg.getString());
		}
		received.add(b.toString());
		return activity.new Variable();
	}

	@Implementation
	protected boolean jni_motion_event(int action, int[] data) {
		received.add("motion " + action + " " + Arrays.toString(data));
		return true;
	}

	@Implementation
	protected boolean jni_key_event(int action, int code, int unicode) {
		received.add("key " + action + " " + code + " " + unicode);
		return true;
	}

	@Implementation
	protected boolean jni_dclick_event() {
		received.add("dclick");
		return true;
	}
}
