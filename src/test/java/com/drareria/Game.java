package com.drareria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;
import com.drareria.helpers.ExpansionHelper;
import com.drareria.oilrush.DrareriaOilRush;
import com.drareria.oilrush.billing.BillingConsts;
import com.drareria.oilrush.downloader.DrareriaDownloaderService;
import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, as Android and the window system do it: the Play Store's billing and
 * the download service registered, the expansion file on the storage, the launch, focus and
 * surface, and the end.
 */
public class Game {
	public final Application app = RuntimeEnvironment.getApplication();
	public final MarketBillingService market = new MarketBillingService(app);
	/**
	 * Created before the constructor, which binds the download service's binder.
	 */
	public final ServiceController<DrareriaDownloaderService> download = Robolectric.buildService(DrareriaDownloaderService.class).create();
	public ActivityController<DrareriaOilRush> controller;
	public DrareriaOilRush activity;

	public Game() {
		ShadowDrareriaActivity.reset();
		// Binding either intent yields these binders, as if the Play Store's billing and the
		// download service were installed.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(MarketBillingService.PACKAGE),
				new ComponentName(MarketBillingService.PACKAGE, MarketBillingService.class.getName()), market);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DrareriaDownloaderService.class),
				new ComponentName(app, DrareriaDownloaderService.class), download.get().onBind(null));
	}

	/** The main expansion file, of the given size, where the game looks for it. */
	public File expansionFile(long size) throws IOException {
		// The folder and name the game looks in, for the main file of the version the assets give.
		File file = new File(Helpers.getSaveFileFolder(app), Helpers.getExpansionAPKFileName(app, true, ExpansionHelper.getVersionMain(app)));
		file.getParentFile().mkdirs();
		RandomAccessFile f = new RandomAccessFile(file, "rw");
		// setLength gives the file its size without writing data.
		f.setLength(size);
		f.close();
		return file;
	}

	/** Launches the game as the launcher does, with the expansion file the assets ask for. */
	public static Game start() throws IOException {
		Game game = new Game();
		// The exact size the assets ask for, so no download starts and the render thread is made.
		game.expansionFile(ExpansionHelper.getSizeMain(game.app));
		game.launch();
		game.show();
		// Three frames make sure the engine runs before a test begins.
		game.frames(3);
		return game;
	}

	public DrareriaOilRush launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, DrareriaOilRush.class);
		// setup runs create, start, post-create, resume and makes the activity visible.
		controller = Robolectric.buildActivity(DrareriaOilRush.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	public SurfaceView view() {
		// The game's SurfaceView is the first child of the content view.
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The window system's part: focus, then a surface of the display's size. */
	public void show() {
		// Focus comes before the surface, as the window system gives them.
		controller.windowFocusChanged(true);
		SurfaceView view = view();
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// Sized to the display, which touches are scaled from to the engine's screen.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, activity.display_width, activity.display_height);
		}
	}

	/** Waits until the engine has run n more frames. */
	public void frames(int n) {
		int until = ShadowDrareriaActivity.frames + n;
		await(() -> ShadowDrareriaActivity.frames >= until);
	}

	/** Waits until the engine has received what is named. */
	public static void received(String what) {
		await(() -> ShadowDrareriaActivity.received.contains(what));
	}

	/** what the engine received that starts with one of the prefixes */
	public static List<String> receivedStartingWith(String... prefixes) {
		List<String> found = new ArrayList<String>();
		// Locked on the list, since the render thread adds to it.
		synchronized (ShadowDrareriaActivity.received) {
			for (String what : ShadowDrareriaActivity.received)
				for (String prefix : prefixes)
					if (what.startsWith(prefix))
						found.add(what);
		}
		return found;
	}

	/** Runs the main looper until the condition holds; fails after about 5 s. */
	public static void await(BooleanSupplier condition) {
		// Each round idles the main looper and sleeps 1 ms; at round 5000 it fails, printing what
		// was received. Sleeps take at least 1 ms each, so the limit is 5 s or more.
		for (int ms = 0; !condition.getAsBoolean(); ms++) {
			assertTrue("timed out " + ShadowDrareriaActivity.received + " " + ShadowDrareriaActivity.frames, ms < 5000);
			idle();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Finishes the activity and waits for the render thread to end. */
	public void finish() throws InterruptedException {
		if (activity == null)
			return;
		// Pause, stop and destroy in Android's order, then up to 5 s for the render thread to end.
		controller.pause().stop().destroy();
		if (activity.render != null)
			activity.render.join(5000);
		// Runs what the destroy posted to the main looper.
		idle();
		// A second finish returns at once, so a test that finishes the game itself still passes
		// @After.
		activity = null;
	}
}
