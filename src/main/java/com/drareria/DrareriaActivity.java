/*
 * Hosts a native engine inside an Android activity: it lists bundled asset files, opens and reads
 * them through two stream slots, sets up an OpenGL ES 2 context through EGL, and runs the engine
 * on a dedicated render thread. setVideoMode must be called after onCreate; it creates the
 * Handler, the RenderThread and the SurfaceView, and the thread starts on the first surface
 * creation. UI-thread callbacks for touch, keys, focus, stop and destroy only set flags or queue
 * data under the RenderThread lock. The render loop drains that data once per frame and passes it
 * to the jni_ methods. Named engine functions can be queued and waited on, queued without waiting,
 * or called directly on the caller's thread.
 */
package com.drareria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DrareriaActivity extends Activity 
{
	// load libraries
	static
	{
		// openal is loaded first, before the library that holds the jni_ methods.
		System.loadLibrary("openal");
		System.loadLibrary("DrareriaActivity");
	}
	
	/**
	 * Tagged value passed to and from native system functions; type records which one of the four
	 * value fields is set, and the others keep their defaults.
	 */
	protected class Variable
	{
		private static final int INT = 0;
		private static final int FLOAT = 1;
		private static final int STRING = 2;
		private static final int BUFFER = 3;
		
		/**
		 * One of the INT, FLOAT, STRING or BUFFER tags, fixed by the constructor used.
		 */
		private int type;
		private int int_v;
		private float float_v;
		private String string_v;
		private byte []buffer_v;
		
		/**
		 * The no-argument form is an int 0, which runSystemFunction returns when no render thread
		 * exists.
		 */
		public Variable()
		{
			type = INT;
			int_v = 0;
		}
		
		public Variable(int v)
		{
			type = INT;
			int_v = v;
		}
		
		public Variable(float v)
		{
			type = FLOAT;
			float_v = v;
		}
		
		public Variable(String v)
		{
			type = STRING;
			string_v = v;
		}
		
		public Variable(byte[] v)
		{
			type = BUFFER;
			buffer_v = v;
		}
		
		public boolean isInt()
		{
			return type == INT;
		}
		
		public boolean isFloat()
		{
			return type == FLOAT;
		}
		
		public boolean isString()
		{
			return type == STRING;
		}
		
		public boolean isBuffer()
		{
			return type == BUFFER;
		}
		
		/**
		 * Each getter checks the tag only through assert, so with assertions disabled a mismatched
		 * call returns the unset field's default value.
		 */
		public int getInt()
		{
			assert(type == INT);
			return int_v;
		}
		
		public float getFloat()
		{
			assert(type == FLOAT);
			return float_v;
		}
		
		public String getString()
		{
			assert(type == STRING);
			return string_v;
		}
		
		public byte[] getBuffer()
		{
			assert(type == BUFFER);
			return buffer_v;
		}
	}

	// files
	private AssetManager assets = null;
	/**
	 * Asset names read in onCreate from the "assets" index, one per line; it stays empty if that
	 * file cannot be read.
	 */
	private Vector<String> names = null;
	/**
	 * Two stream slots, so the valid num for selectFile and readFile is 0 or 1.
	 */
	private InputStream[] streams = { null, null };
	
	// window
	protected int screen_width = 0;
	/**
	 * screen_* is the render size after clamping to the display; display_* is the physical display
	 * size used to scale touches and lay out the view.
	 */
	protected int screen_height = 0;
	protected int display_width = 0;
	protected int display_height = 0;
	/**
	 * activity, handler and render stay null until setVideoMode runs, so methods that check render
	 * for null fall back to default behavior before then.
	 */
	protected Activity activity = null;
	protected Handler handler = null;
	protected RenderThread render = null;
	protected SurfaceView view = null;

	// EGL constants
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_RENDERABLE_TYPE = 0x3040;
	private static final int EGL_OPENGL_ES2_BIT = 0x0004;

	// EGL attributes
	private EGL10 egl = null;
	private EGLConfig config = null;
	private EGLDisplay display = null;
	private EGLContext context = null;
	private EGLSurface surface = null;

	/**
	 * Requested EGL config sizes in bits; initEGL picks the available config closest to them, so a
	 * subclass can change them before the surface is created.
	 */
	protected int red_size = 5;
	protected int green_size = 6;
	protected int blue_size = 5;
	protected int alpha_size = 0;
	protected int depth_size = 16;
	protected int stencil_size = 8;

	// error dialog
	protected void dialogError(String message)
	{
		// handler must already exist, so this needs setVideoMode to have run first.
		Log.e("DrareriaActivity", message + "\n");

		// The dialog is built through handler because dialogError is also called from the render
		// thread; pressing Ok ends the whole process, since it cannot be dismissed any other way.
		handler.post(new Runnable() 
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("DrareriaActivity");
				builder.setCancelable(false);
				builder.setMessage(message);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				builder.show();
			}
		});
	}
	
	// native parts
	private native boolean jni_init(String path,int width,int height,String cmd[]);
	private native boolean jni_update();
	private native boolean jni_shutdown();
	private native boolean jni_destroy();
	
	/**
	 * Checks whether the engine defines a function with that name and argument count; the render
	 * loop checks it with 0 arguments before calling resume, pause or stop.
	 */
	private native boolean jni_is_system_function(String name,int args);
	
	/**
	 * Both overloads run the named engine function on the calling thread and return its result as
	 * a Variable.
	 */
	private native Variable jni_run_system_function(String name);
	private native Variable jni_run_system_function(String name,Variable args[]);
	
	/**
	 * data holds x,y pairs already scaled to render coordinates by addMotionEvent.
	 */
	private native boolean jni_motion_event(int action,int data[]);
	private native boolean jni_key_event(int action,int code,int unicode);
	private native boolean jni_dclick_event();
	
	// files api
	public int getNumFiles()
	{
		return names.size();
	}

	public String getFileName(int num)
	{
		return names.get(num);
	}

	/**
	 * Returns the value available() reports for the opened asset, used as its size, or -1 when the
	 * open fails; the asset path is the name prefixed with "data/".
	 */
	public int selectFile(int num,String name)
	{
		int ret = -1;

		try 
		{
			// Each slot (0 or 1) holds one open asset at a time. Opening a new file closes and
			// replaces the previous stream.
			if(streams[num] != null) streams[num].close();
			// A failed open leaves this slot null, so a later readFile on it needs a successful
			// selectFile first.
			streams[num] = assets.open("data/" + name);
			ret = streams[num].available();
		} 
		catch (IOException e) 
		{
			streams[num] = null;
			ret = -1;
		}

		return ret;
	}

	/**
	 * Fills data with one read call and returns true only when the byte count equals size; for
	 * example a 1000-byte file with size 1000 gives true, while a short read of 512 gives false.
	 */
	public boolean readFile(int num,byte []data,int size)
	{
		boolean ret = true;

		try 
		{
			int counter = streams[num].read(data);
			ret = (counter == size);
		}
		catch (IOException e)
		{
			ret = false;
		}

		return ret;
	}
	
	// keyboard
	public void setKeyboardShow(boolean flag)
	{
		// getKeyboardShow returns false, so flag true toggles the soft keyboard on every call and
		// flag false never toggles it.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(getKeyboardShow() != flag)
		{
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
	}

	public boolean getKeyboardShow()
	{
		return false;
	}
	
	// window
	protected void setVideoMode(int width,int height,String path,String commands[])
	{
		// Called once after onCreate; it creates the Handler on the calling thread, so the dialogs
		// and the process kill posted later run on that thread.
		Log.i("DrareriaActivity", "setVideoMode(): called\n");
		
		// no status bar and always on
		Window window = getWindow();
		// Fullscreen hides the status bar and KEEP_SCREEN_ON stops the display from sleeping while
		// this window is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// get display size
		Display display = getWindowManager().getDefaultDisplay();
		display_width = display.getWidth();
		display_height = display.getHeight();
		screen_width = width;
		screen_height = height;
		// The requested size is clamped per axis; for example 1920x1080 requested on a 1280x720
		// display becomes 1280x720, while 800x480 stays as is.
		if(screen_width > display_width) screen_width = display_width;
		if(screen_height > display_height) screen_height = display_height;
		
		// create variables
		activity = this;
		handler = new Handler();
		// The thread is only constructed here; it starts in onSurfaceCreated.
		render = new RenderThread(path,commands);
		
		// create surface
		view = new SurfaceView(this);
		view.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			public void surfaceCreated(SurfaceHolder holder)
			{
				// The buffer is fixed at the render size while the layout below spans the whole
				// display, so a smaller buffer is scaled up to fill the screen.
				holder.setFixedSize(screen_width,screen_height);
				render.onSurfaceCreated();
			}
			
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				render.onSurfaceDestroyed();
			}
			
			public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
			{
				// Layout size is forced to the full display whenever the surface changes;
				// onConfigurationChanged does the same after rotation.
				view.getLayoutParams().width = display_width;
				view.getLayoutParams().height = display_height;
			}
		});
		
		// set content view
		setContentView(view);
	}

	// EGL
	private boolean initEGL()
	{
		Log.i("DrareriaActivity", "initEGL(): called\n");

		// context is null on first use and after shutdownEGL, which forces the full display,
		// config and context setup; otherwise only a new window surface is made for the existing
		// context.
		if(context == null)
		{
			// get egl
			egl = (EGL10)EGLContext.getEGL();
			
			// display initialization
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			
			int version[] = new int[2];
			// version receives the EGL major and minor numbers, which are not used further.
			if(egl.eglInitialize(display,version) == false)
			{
				dialogError("initEGL(): eglInitialize(): failed");
				return false;
			}

			// config selection
			int attrs[]=
			{
				EGL10.EGL_RED_SIZE, red_size,
				EGL10.EGL_GREEN_SIZE, green_size,
				EGL10.EGL_BLUE_SIZE, blue_size,
				EGL10.EGL_ALPHA_SIZE, alpha_size,
				EGL10.EGL_DEPTH_SIZE, depth_size,
				EGL10.EGL_STENCIL_SIZE, stencil_size,
				EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
			};

			int configs_num[] = new int[1];
			EGLConfig configs[] = new EGLConfig[64];
			// Up to 64 matching configs are fetched; zero matches is treated as failure, like an
			// error return.
			if(egl.eglChooseConfig(display, attrs, configs, configs.length, configs_num) == false || configs_num[0] == 0)
			{
				dialogError("initEGL(): eglChooseConfig(): failed");
				return false;
			}

			// choose appropriate config with minimal deviations
			int red = 256;
			int green = 256;
			int blue = 256;
			int alpha = 256;
			int depth = 256;
			int stencil = 256;

			int value[] = new int[1];
			// Each config's six sizes are compared with the requested ones; the absolute
			// differences are the deviations.
			for(int i = 0;i < configs_num[0];i++)
			{
				int r,g,b,a,d,s;

				egl.eglGetConfigAttrib(display,configs[i],EGL10.EGL_RED_SIZE,value);
				r = value[0];

				egl.eglGetConfigAttrib(display,configs[i],EGL10.EGL_GREEN_SIZE,value);
				g = value[0];

				egl.eglGetConfigAttrib(display,configs[i],EGL10.EGL_BLUE_SIZE,value);
				b = value[0];

				egl.eglGetConfigAttrib(display,configs[i],EGL10.EGL_ALPHA_SIZE,value);
				a = value[0];

				egl.eglGetConfigAttrib(display,configs[i],EGL10.EGL_DEPTH_SIZE,value);
				d = value[0];

				egl.eglGetConfigAttrib(display,configs[i],EGL10.EGL_STENCIL_SIZE,value);
				s = value[0];

				// A config is skipped if any one deviation is larger than the same deviation of
				// the last accepted config; for example with a 5/6/5 request, an 8/8/8 config
				// (3/2/3) is replaced by a later 5/6/5 one (0/0/0), but not by a later 5/6/8
				// (0/0/3).
				if(Math.abs(red_size - r) > red || Math.abs(green_size - g) > green || Math.abs(blue_size - b) > blue || 
				   Math.abs(alpha_size - a) > alpha || Math.abs(depth_size - d) > depth || Math.abs(stencil_size - s) > stencil)
				{
					continue;
				}

				red = Math.abs(red_size - r);
				green = Math.abs(green_size - g);
				blue = Math.abs(blue_size - b);
				alpha = Math.abs(alpha_size - a);
				depth = Math.abs(depth_size - d);
				stencil = Math.abs(stencil_size - s);
				
				// The accepted config wins unless a later one passes the same test, so among
				// equals the last one in the list is kept.
				config = configs[i];
			}

			// context initialization
			int contextAttrs[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			// Client version 2 asks for an OpenGL ES 2 context, matching the ES2 renderable bit in
			// the config request.
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
			if(context == null || context == EGL10.EGL_NO_CONTEXT)
			{
				dialogError(String.format("initEGL(): eglCreateContext(): failed 0x%04x",egl.eglGetError()));
				return false;
			}
		}
		
		// surface initialization
		surface = egl.eglCreateWindowSurface(display,config,view.getHolder(),null);
		// Each failure shows the EGL error code in hex through dialogError and returns false.
		if(surface == null || surface == EGL10.EGL_NO_SURFACE)
		{
			dialogError(String.format("initEGL(): eglCreateWindowSurface(): failed 0x%04x",egl.eglGetError()));
			return false;
		}
		// Binding here makes the context current on the calling thread, which is the render thread
		// when called from run.
		if(egl.eglMakeCurrent(display,surface,surface,context) == false)
		{
			dialogError(String.format("initEGL(): eglMakeCurrent(): failed 0x%04x",egl.eglGetError()));
			return false;
		}

		return true;
	}

	private void shutdownEGL()
	{
		Log.i("DrareriaActivity", "shutdownEGL(): called\n");

		// The context is unbound first, then surface, context and display are released in that
		// order; every field is nulled so the next initEGL does a full setup.
		if(context != null)
		{
			egl.eglMakeCurrent(display,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
		}
		if (surface != null)
		{
			egl.eglDestroySurface(display, surface);
		}
		if (context != null)
		{
			egl.eglDestroyContext(display, context);
		}
		if (display != null)
		{
			egl.eglTerminate(display);
		}

		surface = null;
		context = null;
		display = null;
		config = null;
		egl = null;
	}
	
	public void swapEGL()
	{
		// No swap happens once the surface is gone or while the render thread is set to wait after
		// losing focus or the surface.
		if(surface != null && render.isWaiting() == false)
		{
			if(egl.eglSwapBuffers(display, surface) == false)
			{
				dialogError(String.format("swapEGL(): eglSwapBuffers(): failed 0x%04x",egl.eglGetError()));
			}
		}
	}
	
	protected boolean isSystemKey(int code)
	{
		// Volume keys go to default handling so the system volume still works; all other keys
		// reach the engine.
		return (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN);
	}
	
	// activity
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must come before any content is set, and setContentView only runs
		// later in setVideoMode.
		super.onCreate(savedInstanceState);

		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// assets
		assets = getAssets();
		names = new Vector<String>();

		try 
		{
			// The "assets" file is an index of names; a read error ends the loop silently and
			// keeps the names read so far.
			InputStream stream = assets.open("assets");
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String name;
		
			while((name = reader.readLine()) != null)
			{
				names.add(name);
			}
			reader.close();
		} 
		catch (IOException e) 
		{ 
		}
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rotation and similar changes reset the layout to the full display size, as in
		// surfaceChanged.
		super.onConfigurationChanged(newConfig);

		if(view != null)
		{
			view.getLayoutParams().width = display_width;
			view.getLayoutParams().height = display_height;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if(render != null)
		{
			// After flagging stop, the UI thread spins until the render thread has run the stop
			// function and cleared need_stop, or has stopped running.
			render.onStop();
			while(render.isRunning() && render.needStop());
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(render != null)
		{
			// Ends the render loop, which then shuts down the engine and EGL and kills the
			// process.
			render.onDestroy();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focus)
	{
		super.onWindowFocusChanged(focus);
		
		if(render != null)
		{
			// Lost focus pauses the engine and makes the loop wait; regained focus resumes it.
			render.onWindowFocusChanged(focus);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(render != null)
		{
			// Touch input is only queued; the render loop delivers it on its next pass and the
			// event is always reported as handled.
			return render.addMotionEvent(event);
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int code,KeyEvent event)
	{
		// Both key handlers return render's result, which is always true, for non-volume keys once
		// the render thread exists.
		if(isSystemKey(code))
		{
			return super.onKeyDown(code,event);
		}
		
		if(render != null)
		{
			return render.addKeyEvent(event);
		}
		
		return super.onKeyDown(code,event);
	}
	
	@Override
	public boolean onKeyUp(int code,KeyEvent event)
	{
		if(isSystemKey(code))
		{
			return super.onKeyUp(code, event);
		}
		
		if(render != null)
		{
			return render.addKeyEvent(event);
		}
		
		return super.onKeyUp(code, event);
	}
	
	// API
	public Variable runSystemFunction(String name)
	{
		// Returns an int 0 Variable when there is no render thread.
		Variable ret = new Variable();
		if(render != null)
		{
			// The call is queued for the render thread, then this thread spins until the queue is
			// empty, meaning the loop has run every queued call; the result is function_ret, which
			// belongs to the last call run in that batch, so other queued calls can change what is
			// returned.
			render.addFunction(name);
			
			while(render.isRunning() && render.needFunction());
			
			ret = render.getFunctionRet();
		}
		
		return ret;
	}
	
	public Variable runSystemFunction(String name,Variable arg0)
	{
		Variable ret = new Variable();
		if(render != null)
		{
			Variable args[] = { arg0 };
			render.addFunction(name,args);
			
			while(render.isRunning() && render.needFunction());
			
			ret = render.getFunctionRet();
		}
		
		return ret;
	}
	
	public Variable runSystemFunction(String name,Variable arg0,Variable arg1)
	{
		Variable ret = new Variable();
		if(render != null)
		{
			Variable args[] = { arg0,arg1 };
			render.addFunction(name,args);
			
			while(render.isRunning() && render.needFunction());
			
			ret = render.getFunctionRet();
		}
		
		return ret;
	}
	
	public Variable runSystemFunction(String name,Variable arg0,Variable arg1,Variable arg2)
	{
		Variable ret = new Variable();
		if(render != null)
		{
			Variable args[] = { arg0,arg1,arg2 };
			render.addFunction(name,args);
			
			while(render.isRunning() && render.needFunction());
			
			ret = render.getFunctionRet();
		}
		
		return ret;
	}
	
	public Variable runSystemFunction(String name,int arg0)
	{
		// The typed overloads only wrap each argument in a Variable and forward to the Variable
		// forms.
		return runSystemFunction(name,new Variable(arg0));
	}
	
	public Variable runSystemFunction(String name,float arg0)
	{
		return runSystemFunction(name,new Variable(arg0));
	}
	
	public Variable runSystemFunction(String name,String arg0)
	{
		return runSystemFunction(name,new Variable(arg0));
	}
	
	public Variable runSystemFunction(String name,int arg0,int arg1)
	{
		return runSystemFunction(name,new Variable(arg0),new Variable(arg1));
	}
	
	public Variable runSystemFunction(String name,float arg0,float arg1)
	{
		return runSystemFunction(name,new Variable(arg0),new Variable(arg1));
	}
	
	public Variable runSystemFunction(String name,String arg0,String arg1)
	{
		return runSystemFunction(name,new Variable(arg0),new Variable(arg1));
	}
	
	public Variable runSystemFunction(String name,int arg0,int arg1,int arg2)
	{
		return runSystemFunction(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public Variable runSystemFunction(String name,float arg0,float arg1,float arg2)
	{
		return runSystemFunction(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public Variable runSystemFunction(String name,String arg0,String arg1,String arg2)
	{
		return runSystemFunction(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public void runSystemFunctionAsync(String name)
	{
		if(render != null)
		{
			// Async forms only queue the call; its result overwrites function_ret and is not
			// returned.
			render.addFunction(name);
		}
	}
	
	public void runSystemFunctionAsync(String name,Variable arg0)
	{
		if(render != null)
		{
			Variable args[] = { arg0 };
			render.addFunction(name,args);
		}
	}
	
	public void runSystemFunctionAsync(String name,Variable arg0,Variable arg1)
	{
		if(render != null)
		{
			Variable args[] = { arg0,arg1 };
			render.addFunction(name,args);
		}
	}
	
	public void runSystemFunctionAsync(String name,Variable arg0,Variable arg1,Variable arg2)
	{
		if(render != null)
		{
			Variable args[] = { arg0,arg1,arg2 };
			render.addFunction(name,args);
		}
	}
	
	public void runSystemFunctionAsync(String name,int arg0)
	{
		runSystemFunctionAsync(name,new Variable(arg0));
	}
	
	public void runSystemFunctionAsync(String name,float arg0)
	{
		runSystemFunctionAsync(name,new Variable(arg0));
	}
	
	public void runSystemFunctionAsync(String name,String arg0)
	{
		runSystemFunctionAsync(name,new Variable(arg0));
	}
	
	public void runSystemFunctionAsync(String name,int arg0,int arg1)
	{
		runSystemFunctionAsync(name,new Variable(arg0),new Variable(arg1));
	}
	
	public void runSystemFunctionAsync(String name,float arg0,float arg1)
	{
		runSystemFunctionAsync(name,new Variable(arg0),new Variable(arg1));
	}
	
	public void runSystemFunctionAsync(String name,String arg0,String arg1)
	{
		runSystemFunctionAsync(name,new Variable(arg0),new Variable(arg1));
	}
	
	public void runSystemFunctionAsync(String name,int arg0,int arg1,int arg2)
	{
		runSystemFunctionAsync(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public void runSystemFunctionAsync(String name,float arg0,float arg1,float arg2)
	{
		runSystemFunctionAsync(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public void runSystemFunctionAsync(String name,String arg0,String arg1,String arg2)
	{
		runSystemFunctionAsync(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public Variable runSystemFunctionLocal(String name)
	{
		// Local forms call the engine directly on the calling thread, with no queue and no wait
		// for the render loop.
		return jni_run_system_function(name);
	}
	
	public Variable runSystemFunctionLocal(String name,Variable arg0)
	{
		Variable args[] = { arg0 };
		return jni_run_system_function(name,args);
	}
	
	public Variable runSystemFunctionLocal(String name,Variable arg0,Variable arg1)
	{
		Variable args[] = { arg0,arg1 };
		return jni_run_system_function(name,args);
	}
	
	public Variable runSystemFunctionLocal(String name,Variable arg0,Variable arg1,Variable arg2)
	{
		Variable args[] = { arg0,arg1,arg2 };
		return jni_run_system_function(name,args);
	}
	
	public Variable runSystemFunctionLocal(String name,int arg0)
	{
		return runSystemFunctionLocal(name,new Variable(arg0));
	}
	
	public Variable runSystemFunctionLocal(String name,float arg0)
	{
		return runSystemFunctionLocal(name,new Variable(arg0));
	}
	
	public Variable runSystemFunctionLocal(String name,String arg0)
	{
		return runSystemFunctionLocal(name,new Variable(arg0));
	}
	
	public Variable runSystemFunctionLocal(String name,int arg0,int arg1)
	{
		return runSystemFunctionLocal(name,new Variable(arg0),new Variable(arg1));
	}
	
	public Variable runSystemFunctionLocal(String name,float arg0,float arg1)
	{
		return runSystemFunctionLocal(name,new Variable(arg0),new Variable(arg1));
	}
	
	public Variable runSystemFunctionLocal(String name,String arg0,String arg1)
	{
		return runSystemFunctionLocal(name,new Variable(arg0),new Variable(arg1));
	}
	
	public Variable runSystemFunctionLocal(String name,int arg0,int arg1,int arg2)
	{
		return runSystemFunctionLocal(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public Variable runSystemFunctionLocal(String name,float arg0,float arg1,float arg2)
	{
		return runSystemFunctionLocal(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	public Variable runSystemFunctionLocal(String name,String arg0,String arg1,String arg2)
	{
		return runSystemFunctionLocal(name,new Variable(arg0),new Variable(arg1),new Variable(arg2));
	}
	
	// render thread
	protected class RenderThread extends Thread
	{
		// check options
		private static final int DCLICK_THRESHOLD = 32;
		/**
		 * A second tap counts as a double tap when it comes within DCLICK_TIME milliseconds of the
		 * first and within DCLICK_THRESHOLD render pixels of it on each axis.
		 */
		private static final int DCLICK_TIME = 400;
		
		// input data
		private class MotionData
		{
			/**
			 * Event time in milliseconds from MotionEvent.getEventTime, used for the double-tap
			 * interval.
			 */
			public long time;
			public int action;
			public int data[];
		};

		private class KeyData
		{
			public int action;
			public int code;
			public int unicode;
		};
		
		private class FunctionData
		{
			public String name;
			public Variable args[];
		};
		
		/**
		 * Arguments for jni_init, kept until the thread starts.
		 */
		private String path;
		private String commands[];
		
		// threads
		private volatile boolean running;
		/**
		 * waiting makes the loop block in wait(); the need_ flags are requests set by UI callbacks
		 * and cleared by the loop once handled.
		 */
		private volatile boolean waiting;

		private volatile boolean need_destroy;
		private volatile boolean need_resume;
		private volatile boolean need_pause;
		private volatile boolean need_stop;

		// events
		private Vector<MotionData> motion_events;
		/**
		 * Input vectors are filled under the lock on the UI thread and swapped out by the loop, so
		 * each event is delivered exactly once.
		 */
		private Vector<KeyData> key_events;
		private Vector<FunctionData> function_queue;
		/**
		 * Result of the most recent queued function run, read by runSystemFunction after the queue
		 * drains.
		 */
		private Variable function_ret;
		
		public RenderThread(String path_,String commands_[])
		{
			running = false;
			waiting = false; 
			
			need_destroy = false;
			need_resume = false;
			need_pause = false;
			need_stop = false;

			path = path_;
			commands = commands_;
			
			// The swap helpers are called here only to create the first empty vectors; their
			// return values are discarded.
			get_motion_events();
			get_key_events();
			
			function_queue = new Vector<FunctionData>();
		}
		
		// DRARERIA main function
		public void run()
		{
			// EGL
			if(initEGL() == false)
			{
				// initEGL has already shown the error dialog, so the thread just ends.
				return;
			}

			// initialize DRARERIA
			if(jni_init(path,screen_width,screen_height,commands) == false)
			{
				dialogError("jni_init(): failed");
				return;
			}
			
			// check double tap
			int dclick_x = -1000000;
			// Starting far in the past ensures the very first tap is never taken as the second
			// half of a double tap.
			int dclick_y = -1000000;
			long dclick_time = -1000000;
			
			// main loop
			while(running)
			{
				// Requests and queued functions are handled under the lock, so UI callbacks cannot
				// add to them mid-pass; when several flags are set, resume, pause and stop run in
				// that order in one pass.
				synchronized(this)
				{
					// resume
					if(need_resume == true)
					{
						// Each lifecycle hook is optional: it is called only if the engine defines
						// it with no arguments, and the flag is cleared either way.
						if(jni_is_system_function("resume",0))
						{
							jni_run_system_function("resume");
						}
						
						need_resume = false;
					}
					
					// pause
					if(need_pause == true)
					{
						if(jni_is_system_function("pause",0))
						{
							jni_run_system_function("pause");
						}
						
						need_pause = false;
					}
					
					// stop
					if(need_stop == true)
					{
						if(jni_is_system_function("stop",0))
						{
							jni_run_system_function("stop");
						}
						
						need_stop = false;
					}
					
					// functions
					for(int i = 0;i < function_queue.size();i++)
					{
						// Queued calls run in order; null args picks the no-argument native
						// overload.
						FunctionData function = function_queue.get(i);
						if(function.args == null)
						{
							function_ret = jni_run_system_function(function.name);
						}
						else
						{
							function_ret = jni_run_system_function(function.name,function.args);
						}
					}
					// Clearing under the same lock is what lets a spinning runSystemFunction see
					// an empty queue only after its call has run.
					function_queue.clear();
				}
				
				// While waiting, the thread blocks until a focus change or onDestroy calls notify.
				// The flag is checked again under the lock, so a notify that came after the first
				// check is not lost. After waking it loops back, so queued resume, pause and stop
				// requests are still handled.
				if(waiting == true)
				{
					synchronized(this)
					{
						try
						{
							if(waiting == true) wait();
						}
						catch(InterruptedException e) {}
					}
					
					// Even while paused, addFunction's notify wakes this wait, and looping back
					// runs the queued calls before waiting again, so blocking callers still get a
					// result.
					continue;
				}
				
				// onDestroy may have cleared running while the thread waited; looping back lets
				// the while condition end the loop.
				if(running == false)
				{
					continue;
				}
				
				synchronized(this)
				{
					// Set when the surface was destroyed; once waiting is cleared, EGL and the
					// engine's state are torn down and EGL is fully rebuilt on the new surface.
					if(need_destroy)
					{
						need_destroy = false;
						
						shutdownEGL();
						jni_destroy();

						// If EGL cannot be rebuilt the loop ends and the normal shutdown path
						// runs.
						if(initEGL() == false)
						{
							break;
						}
					}
				}
				
				// motion events
				Vector<MotionData> tmp_motion_events = get_motion_events();
				for(int i = 0;i < tmp_motion_events.size();i++)
				{  
					MotionData motion = tmp_motion_events.get(i);
					// Only single-pointer presses, with two data entries, take part in double-tap
					// detection.
					if(motion.action == MotionEvent.ACTION_DOWN && motion.data.length == 2)
					{
						// For example a press at (100,200) at time 1000 then at (110,195) at time
						// 1300 gives 300 < 400, 10 < 32 and 5 < 32, so it is a double tap and that
						// second press is not sent as a motion event.
						if((motion.time - dclick_time) < DCLICK_TIME && Math.abs(motion.data[0] - dclick_x) < DCLICK_THRESHOLD && Math.abs(motion.data[1] - dclick_y) < DCLICK_THRESHOLD)
						{
							// double click
							dclick_time = -1000000;
							// Resetting the time stops a third quick tap from pairing with the
							// second.
							jni_dclick_event();
						}
						else
						{
							// A press that is not a double tap becomes the new reference point and
							// is passed on normally.
							dclick_x = motion.data[0];
							dclick_y = motion.data[1];
							dclick_time = motion.time;
							jni_motion_event(motion.action,motion.data);
						}
					}
					else
					{
						jni_motion_event(motion.action,motion.data);
					}
				}
				
				// key events
				Vector<KeyData> tmp_key_events = get_key_events();
				for(int i = 0;i < tmp_key_events.size();i++)
				{
					KeyData key = tmp_key_events.get(i);
					jni_key_event(key.action,key.code,key.unicode);
				}

				// A false result from the engine's frame update ends the loop and leads to
				// shutdown.
				if(jni_update() == false)
				{
					synchronized(this) 
					{
						running = false;
					}
					
					break;
				}
			}
			
			// shutdown DRARERIA
			if(jni_shutdown() == false)
			{
				dialogError("jni_shutdown(): failed");
			}

			// shutdown EGL
			shutdownEGL();

			// The kill is posted through the Handler so it happens on that thread after the render
			// thread has shut down the engine and EGL.
			handler.post(new Runnable() 
			{
				public void run()
				{
					// killing the process
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}
		
		// state
		public synchronized boolean isRunning()
		{
			// These getters are synchronized so UI threads spinning on them always read the latest
			// flag values.
			return running;
		}
		
		public synchronized boolean isWaiting()
		{
			return waiting;
		}
		
		/**
		 * The thread is started on the first surface creation only, after running is set, so its
		 * loop does not end before it begins.
		 */
		public synchronized void onSurfaceCreated()
		{
			if(running == false)
			{
				running = true;
				start();
			}
		}
		
		public synchronized void onSurfaceDestroyed()
		{
			// The loop stops swapping and waits; the EGL rebuild happens after focus returns and
			// waiting is cleared.
			need_destroy = true;
			waiting = true;
		}
		
		public synchronized void onDestroy()
		{
			// Clearing waiting and notifying releases a blocked loop so it can see running is
			// false and exit.
			running = false;
			waiting = false;
			notify();
		}
		
		public synchronized void onWindowFocusChanged(boolean focus)
		{
			if(focus)
			{
				need_resume = true;
			}
			else
			{
				need_pause = true;
			}
			
			// notify wakes a waiting loop so it handles the resume flag at once.
			waiting = !focus;
			notify();
		}
		
		public synchronized boolean needStop()
		{
			return need_stop;
		}
		
		public synchronized void onStop()
		{
			// onStop in the activity spins on needStop until the loop has handled this.
			need_stop = true;
			notify();
		}
		
		// input
		public synchronized boolean addMotionEvent(MotionEvent event)
		{
			// points number
			int number = event.getPointerCount();

			// add motion event
			MotionData motion = new MotionData();
			motion.time = event.getEventTime();
			
			// check action
			int action = event.getActionMasked();
			// For ACTION_POINTER_UP, index marks the pointer being lifted so its coordinates are
			// left out.
			int index = -1;
			if(action == MotionEvent.ACTION_POINTER_UP)
			{
				index = event.getActionIndex();
			}
			
			// data allocation
			motion.action = action;
			if(action == MotionEvent.ACTION_POINTER_UP)
			{
				// One pair fewer for pointer-up; for example with 3 pointers and index 1 lifting,
				// the array holds 4 values for pointers 0 and 2.
				motion.data = new int[number * 2 - 2];
			}
			else
			{
				motion.data = new int[number * 2];
			}

			// data assignment
			for(int i = 0,j = 0;i < number;i++)
			{
				// j advances only for kept pointers, so pairs stay packed with no gap where the
				// lifted pointer was.
				if(i == index) continue;

				// coordinates
				motion.data[j ++] = (int)(event.getX(i) * screen_width / display_width);
				// Display coordinates are scaled to render size; for example x 960 on a 1920-wide
				// display with a 1280-wide render size becomes 640.
				motion.data[j ++] = (int)(event.getY(i) * screen_height / display_height);
			}

			// add to vector
			motion_events.add(motion);

			return true;
		}
		
		private synchronized Vector<MotionData> get_motion_events()
		{
			// The filled vector goes to the caller and a fresh one is installed under the lock, so
			// the loop can walk the events without holding it.
			Vector<MotionData> tmp = motion_events;
			motion_events = new Vector<MotionData>();
			return tmp;
		}

		public synchronized boolean addKeyEvent(KeyEvent event)
		{
			// add key event
			KeyData key = new KeyData();
			key.action = event.getAction();
			key.code = event.getKeyCode();
			// getUnicodeChar gives 0 for keys that produce no character.
			key.unicode = event.getUnicodeChar();

			// add to vector
			key_events.add(key);
			
			return true;
		}
		
		private synchronized Vector<KeyData> get_key_events()
		{
			Vector<KeyData> tmp = key_events;
			key_events = new Vector<KeyData>();
			return tmp;
		}
		
		// functions
		public synchronized boolean needFunction()
		{
			// runSystemFunction treats an empty queue as proof that its call has run.
			return (function_queue.size() != 0);
		}
		
		public synchronized Variable getFunctionRet()
		{
			return function_ret;
		}
		
		public synchronized void addFunction(String name)
		{
			FunctionData function = new FunctionData();
			function.name = name;
			function.args = null;
			// notify wakes the loop if it is waiting, so the queued call runs even while the
			// engine is paused.
			function_queue.add(function);
			notify();
		}
		
		public synchronized void addFunction(String name,Variable args[])
		{
			FunctionData function = new FunctionData();
			function.name = name;
			function.args = args;
			function_queue.add(function);
			notify();
		}
	}
}
