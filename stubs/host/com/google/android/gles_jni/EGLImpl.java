/*
 * Stand-in for the GPU's EGL under Robolectric, in place of the framework's native EGL10 that
 * EGLContext.getEGL() returns. It offers a few configs of different sizes; displays, contexts and
 * window surfaces it makes succeed. Nothing is drawn.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	// red, green, blue, alpha, depth, stencil of each config
	private static final int[][] CONFIGS = {
		{ 8, 8, 8, 8, 24, 8 },
		{ 5, 6, 5, 0, 16, 0 },
		{ 5, 6, 5, 0, 24, 8 },
		{ 8, 8, 8, 0, 16, 8 },
	};
	private static final int[] ATTRIBUTES = {
		EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE
	};

	private final AtomicLong handles = new AtomicLong();

	/**
	 * attrib_list is ignored and the first config_size configs are returned, unlike EGL, which
	 * returns only the configs that match. With config_size 0 this reports 0, where EGL reports
	 * how many configs match.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		int n = Math.min(config_size, CONFIGS.length);
		for (int i = 0; i < n; i++)
			configs[i] = new EGLConfigImpl(i);
		num_config[0] = n;
		return true;
	}

	/**
	 * Only the six listed sizes are answered. Other valid attributes, such as EGL_SAMPLES, give
	 * false, whereas EGL reports them.
	 */
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		int[] sizes = CONFIGS[(int) ((EGLConfigImpl) config).get()];
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if (ATTRIBUTES[i] == attribute) {
				value[0] = sizes[i];
				return true;
			}
		}
		return false;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		return new EGLContextImpl(handles.incrementAndGet());
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		return new EGLSurfaceImpl(handles.incrementAndGet());
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return new EGLDisplayImpl(handles.incrementAndGet());
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		major_minor[0] = 1;
		major_minor[1] = 4;
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	// the rest of EGL10, which the activity does not use
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return false;
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return EGL_NO_SURFACE;
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		return EGL_NO_SURFACE;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		return eglChooseConfig(display, null, configs, config_size, num_config);
	}

	/**
	 * Gives EGL_NO_CONTEXT even after eglMakeCurrent, unlike EGL, which returns the current
	 * context.
	 */
	public EGLContext eglGetCurrentContext() {
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return EGL_NO_DISPLAY;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return EGL_NO_SURFACE;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return false;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return false;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
