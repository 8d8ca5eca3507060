/*
 * Stand-in for the GPU's EGL context under Robolectric, in place of the framework's class of the
 * same name, whose constructor loads native GL. It holds only its handle.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long context) {
		mEGLContext = context;
	}

	@Override
	public GL getGL() {
		// Always null, unlike the framework's context, which returns its GL.
		return null;
	}
}
